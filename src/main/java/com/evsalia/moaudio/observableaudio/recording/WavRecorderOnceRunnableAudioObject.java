/*
 * Records to a WAV file by running one WavAudioRecorderAndPlayerThread at a time, built from the
 * stored settings and observable values. start ends and drops any running thread before it creates
 * and starts a new one. stop closes the current thread and drops its reference, even if closing
 * throws.
 */
package com.evsalia.moaudio.observableaudio.recording;

import com.evsalia.moaudio.AudioExceptionsListener;
import com.evsalia.moaudio.observableaudio.WavAudioRecorderAndPlayerThread;
import com.evsalia.moaudio.observablevalues.GettableObservableValue;
import com.evsalia.moaudio.observablevalues.GettableSettableObservableValue;
import com.evsalia.moaudio.observablevalues.SettableObservableValue;

import java.io.File;

public class WavRecorderOnceRunnableAudioObject implements OnceRunnableAudioObject{
    private final File file;
    private final int sampleRate;
    private final int playbackDelay;
    private final SettableObservableValue<Boolean> recordingState;
    private final GettableObservableValue<Float> playbackVolume;
    private final GettableObservableValue<Float> micVolume;
    private final GettableObservableValue<Boolean> realtimePlayback;
    private final GettableSettableObservableValue<AudioExceptionsListener> audioExceptionsListener;
    private final SettableObservableValue<Integer> elapsedTime;
    private WavAudioRecorderAndPlayerThread recAndPlay = null;

    public WavRecorderOnceRunnableAudioObject(File file, int sampleRate, int playbackDelay, SettableObservableValue<Boolean> recordingState, GettableObservableValue<Float> playbackVolume, GettableObservableValue<Float> micVolume, GettableObservableValue<Boolean> realtimePlayback, GettableSettableObservableValue<AudioExceptionsListener> audioExceptionsListener, SettableObservableValue<Integer> elapsedTime) {
        this.file = file;
        this.sampleRate = sampleRate;
        this.playbackDelay = playbackDelay;
        this.recordingState = recordingState;
        this.playbackVolume = playbackVolume;
        this.micVolume = micVolume;
        this.realtimePlayback = realtimePlayback;
        this.audioExceptionsListener = audioExceptionsListener;
        this.elapsedTime = elapsedTime;
    }

    @Override
    public void start() {
        // A repeated start first ends the running thread, so at most one thread is referenced.
        if (recAndPlay != null) {
            stop();
        }
        // The thread takes realtimePlayback and playbackDelay before sampleRate, an order unlike
        // this class's constructor.
        recAndPlay = new WavAudioRecorderAndPlayerThread(file, recordingState, realtimePlayback, playbackDelay, sampleRate, playbackVolume, micVolume, elapsedTime);
        // The holder itself is passed, not its current value.
        recAndPlay.setAudioExceptionsListener(audioExceptionsListener);
        recAndPlay.start();
    }

    @Override
    public void stop() {
        if (recAndPlay != null) {
            try {
                // join waits at most 1000 ms, and only when close returns true; a thread still
                // running after that is no longer referenced here.
                if (recAndPlay.close()) {
                    recAndPlay.join(1000);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            recAndPlay = null;
        }
    }
}
