/*
 * Keeps the observable settings of a recording session. It starts or stops a
 * PVWavRecorderOnceRunnableAudioObject when the value returned by getRecording is set. That value
 * is recordingNotifier. Setting it to true builds and starts a new audio object after stopping any
 * old one, and setting it to false stops the current one. Reading it returns recordingState, which
 * is handed to the audio object. Any setValue on recordingState also notifies recordingNotifier's
 * observers. The same SynchronizedFile and volume meter are handed to every new audio object.
 * Playback volume reaches that object as resultPlaybackVolume.
 */
package com.lorrarix.svscanner.rec;

import com.evsalia.moaudio.AudioExceptionsListener;
import com.evsalia.moaudio.observableaudio.RecorderWithRealTimePlayback;
import com.evsalia.moaudio.observableaudio.recording.OnceRunnableAudioObject;
import com.evsalia.moaudio.observablevalues.AbstractGettableSettableObservableValue;
import com.evsalia.moaudio.observablevalues.BlendedTwoGettableObservableValues;
import com.evsalia.moaudio.observablevalues.ForwardedGettableObservableValue;
import com.evsalia.moaudio.observablevalues.GettableObservableValue;
import com.evsalia.moaudio.observablevalues.GettableSettableObservableValue;
import com.evsalia.moaudio.observablevalues.SimpleObservableValue;
import com.evsalia.moaudio.observablevalues.utils.ObservableValues;

public class PVRecorderWithRealTimePlayback {
    /**
     * The running audio object, or null when none is running.
     */
    private OnceRunnableAudioObject audioObj = null;

    public final SynchronizedVolumeMeter volumeMeter = new SynchronizedVolumeMeter();

    private GettableObservableValue<Float> resultPlaybackVolume ;
    private final GettableSettableObservableValue<Boolean> realtimePlayback= ObservableValues.toSimpleObservableValue(true);
    private final SynchronizedFile synchronizedFile = new SynchronizedFile();
    private final GettableSettableObservableValue<Float> innerPlaybackVolume = ObservableValues.toSimpleObservableValue(1f);
    private final GettableSettableObservableValue<Float> microphoneVolume = ObservableValues.toSimpleObservableValue(1f);
    private GettableSettableObservableValue<AudioExceptionsListener> audioExceptionsListener = ObservableValues.toSimpleObservableValue((AudioExceptionsListener)null);

    /**
     * Stores nothing itself. Setting it starts or stops recording, and reading it reports
     * recordingState. Setting null throws when the Boolean is unboxed.
     */
    private final GettableSettableObservableValue<Boolean> recordingNotifier = new AbstractGettableSettableObservableValue<Boolean>() {
        @Override
        public synchronized void setValue(Boolean newValue) {
            if (newValue) {
                internalStartRecording();
            } else {
                internalStopRecording();
            }
        }

        @Override
        public synchronized Boolean getValue() {
            return recordingState.getValue();
        }
    };
    private final GettableSettableObservableValue<Boolean> recordingState = new SimpleObservableValue<Boolean>(false){
        @Override
        public synchronized void setValue(Boolean newValue) {
            super.setValue(newValue);
            // Observers are notified after the value is stored, so their getValue on
            // recordingNotifier already reads the new state.
            recordingNotifier.notifyObservers();
        }
    };
    private final GettableSettableObservableValue<RecorderWithRealTimePlayback.RecordingProperties> recordingProperties;
    private final GettableSettableObservableValue<Integer> elapsedTime = ObservableValues.toSimpleObservableValue(0);
    private final GettableSettableObservableValue<Integer> playbackDelay = ObservableValues.toSimpleObservableValue(0);

    public PVRecorderWithRealTimePlayback( int sampleRate ){
        // The sample rate is fixed here. Only its sampleRate field is read when recording starts.
        recordingProperties = ObservableValues.toSimpleObservableValue(RecorderWithRealTimePlayback.RecordingProperties.forWav(sampleRate));
        // With null, resultPlaybackVolume simply forwards innerPlaybackVolume.
        setParentVolume(null);
    }

    public GettableSettableObservableValue<Float> getPlaybackVolume(){
        return innerPlaybackVolume;
    }

    public GettableSettableObservableValue<Float> getMicrophoneVolume(){
        return microphoneVolume;
    }

    public  GettableSettableObservableValue<Boolean> getRecording(){
        return recordingNotifier;
    }

    public GettableSettableObservableValue<AudioExceptionsListener> getAudioExceptionsListener(){
        return audioExceptionsListener;
    }

    public GettableSettableObservableValue<Boolean> getRealtimePlayback(){
        return realtimePlayback;
    }

    public GettableSettableObservableValue<Integer> getPlaybackDelay(){
        return playbackDelay;
    }

    public SynchronizedFile getSynchronizedFile(){
        return synchronizedFile;
    }

    public GettableSettableObservableValue<Integer> getElapsedTime(){
        return elapsedTime;
    }

    /**
     * Runs under the same monitor as internalStopRecording, so the nested call below re-enters the
     * lock.
     */
    private synchronized void internalStartRecording(){
        // Keeps at most one audio object. Setting true twice restarts the recording.
        if ( audioObj!=null ){
            internalStopRecording();
        }
        RecorderWithRealTimePlayback.RecordingProperties properties = recordingProperties.getValue();
        // The sample rate and playbackDelay are read once, so changes to them apply at the next
        // start. The other settings are handed over as observable objects.
        audioObj = new PVWavRecorderOnceRunnableAudioObject(
                synchronizedFile,
                volumeMeter,
                properties.sampleRate,
                playbackDelay.getValue(),
                recordingState,
                resultPlaybackVolume,
                microphoneVolume,
                realtimePlayback,
                audioExceptionsListener,
                elapsedTime
        );
        audioObj.start();
    }

    private synchronized void internalStopRecording(){
        if ( audioObj!=null ){
            // Setting false when nothing is running does nothing.
            audioObj.stop();
            audioObj = null;
        }
    }

    private synchronized void setParentVolume( final GettableObservableValue<Float> parentVolume ){
        if (null==parentVolume) {
            resultPlaybackVolume = new ForwardedGettableObservableValue<>(innerPlaybackVolume);
        }else{
            // Multiplies the two volumes. For example, an inner volume of 0.5 and a parent volume
            // of 0.8 give 0.4.
            resultPlaybackVolume = new BlendedTwoGettableObservableValues<Float, Float, Float>(innerPlaybackVolume, parentVolume){
                @Override
                public Float getValue() {
                    float playbackVolume = getFirstGettableObservableValue().getValue();
                    float secondVolume = getSecondGettableObservableValue().getValue();
                    return playbackVolume*secondVolume;
                }
            };
        }
    }
}
