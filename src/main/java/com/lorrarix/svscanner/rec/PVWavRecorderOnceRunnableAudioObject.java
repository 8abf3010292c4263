/*
 * Starts and stops PVWavAudioRecorderAndPlayerThread instances, building a new thread on each
 * start() because a Java Thread can be started only once. Every thread receives the same stored
 * file, volumes, state values and listener. start() first stops any running thread, and stop()
 * asks the thread to close, waits up to one second, then forgets it.
 */
package com.lorrarix.svscanner.rec;

import com.evsalia.moaudio.AudioExceptionsListener;
import com.evsalia.moaudio.observableaudio.recording.OnceRunnableAudioObject;
import com.evsalia.moaudio.observablevalues.GettableObservableValue;
import com.evsalia.moaudio.observablevalues.GettableSettableObservableValue;
import com.evsalia.moaudio.observablevalues.SettableObservableValue;

public class PVWavRecorderOnceRunnableAudioObject implements OnceRunnableAudioObject {

    private final int sampleRate;
    private final int playbackDelay;

    private PVWavAudioRecorderAndPlayerThread recAndPlay = null;
    private final SynchronizedFile file;
    private final SynchronizedVolumeMeter volumeMeter;
    private final GettableObservableValue<Float> playbackVolume;
    private final GettableObservableValue<Float> micVolume;
    private final SettableObservableValue<Boolean> recordingState;
    private final GettableObservableValue<Boolean> realtimePlayback;

    private final GettableSettableObservableValue<AudioExceptionsListener> audioExceptionsListener;
    private final SettableObservableValue<Integer> elapsedTime;

    public PVWavRecorderOnceRunnableAudioObject(
            final SynchronizedFile file,
            final SynchronizedVolumeMeter volumeMeter,
            final int sampleRate,
            final int playbackDelay,
            final SettableObservableValue<Boolean> recordingState,
            final GettableObservableValue<Float> playbackVolume,
            final GettableObservableValue<Float> micVolume,
            final GettableObservableValue<Boolean> realtimePlayback,
            final GettableSettableObservableValue<AudioExceptionsListener> audioExceptionsListener,
            final SettableObservableValue<Integer> elapsedTime
            ) {
        this.file = file;
        this.volumeMeter = volumeMeter;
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
        // Calling start() twice restarts: the old thread is closed and awaited before the new one
        // begins.
        if (recAndPlay != null) {
            stop();
        }

        recAndPlay = new PVWavAudioRecorderAndPlayerThread(file, volumeMeter, recordingState, realtimePlayback, playbackDelay, sampleRate, playbackVolume, micVolume, elapsedTime);
        recAndPlay.setAudioExceptionsListener(audioExceptionsListener);
        recAndPlay.start();
    }

    @Override
    public void stop() {
        if (recAndPlay != null) {
            try {
                if (recAndPlay.close()) {
                    // Join only when close() took effect; if run() had already ended there is
                    // nothing to wait for, and after 1000 ms the thread is left to finish cleanup
                    // on its own.
                    recAndPlay.join(1000);
                }
            } catch (Throwable e) {
                // Covers an interrupted join; the reference is cleared in either case, so the next
                // start() always builds a fresh thread.
                e.printStackTrace();
            }
            recAndPlay = null;
        }
    }
}
