/*
 * Records audio to a file through a one-shot audio object, configured by observable values.
 * Setting the recording value starts or stops that object, while the recording state shown to
 * observers comes from recordingState, which the audio object updates. WAV recording receives the
 * sample rate, playback delay, playback and microphone volumes and the realtime-playback flag. 3GP
 * recording receives only the file, state, listener and elapsed-time values. Playback volume is
 * innerPlaybackVolume, optionally multiplied by a parent volume.
 */
package com.evsalia.moaudio.observableaudio;

import com.evsalia.moaudio.AudioExceptionsListener;
import com.evsalia.moaudio.observableaudio.recording.OnceRunnableAudioObject;
import com.evsalia.moaudio.observableaudio.recording.ThreeGpRecorderOnceRunnableAudioObject;
import com.evsalia.moaudio.observableaudio.recording.WavRecorderOnceRunnableAudioObject;
import com.evsalia.moaudio.observablevalues.AbstractGettableSettableObservableValue;
import com.evsalia.moaudio.observablevalues.BlendedTwoGettableObservableValues;
import com.evsalia.moaudio.observablevalues.ForwardedGettableObservableValue;
import com.evsalia.moaudio.observablevalues.GettableObservableValue;
import com.evsalia.moaudio.observablevalues.GettableSettableObservableValue;
import com.evsalia.moaudio.observablevalues.SimpleObservableValue;
import com.evsalia.moaudio.observablevalues.utils.ObservableValues;

import java.io.File;

public class RecorderWithRealTimePlayback 
{
	
	/**
	 * The current recorder; null when none has been started or after a stop.
	 */
	private OnceRunnableAudioObject audioObj = null;
	private GettableObservableValue<Float> resultPlaybackVolume;
	
	/**
	 * Immutable recording format and sample rate, with a "format,sampleRate" text form. For 3GP
	 * the sample rate is 0.
	 */
	public static class RecordingProperties
	{
		public static final int FORMAT_WAV = 0;
		public static final int FORMAT_3GP = 1;
		
		public final int format, sampleRate;
		
		public static RecordingProperties forWav(final int sampleRate){
			return new RecordingProperties(FORMAT_WAV, sampleRate);
		}
		
		public static RecordingProperties for3gp(){
			return new RecordingProperties(FORMAT_3GP, 0);
		}
		
		/**
		 * A null string gives 3GP. "," splits to no elements and gives WAV at 8000. Example:
		 * "1,44100" gives 3GP at 44100. "abc" gives WAV at 8000, since a bad number falls back to
		 * the default.
		 */
		public static RecordingProperties fromSerializedString(final String serializedString){
			if (serializedString==null) return RecordingProperties.for3gp();
			final String [] params = serializedString.split(",");
			if (params.length<1) return RecordingProperties.forWav(8000);
			final String formatStr = params[0].trim();
			final String sampleRateStr = (params.length>=2)?params[1].trim():"8000";
			return new RecordingProperties(toInt(formatStr, FORMAT_WAV), toInt(sampleRateStr, 8000));
		}
		
		/**
		 * Any parse failure, including null or blank text, returns defaultValue.
		 */
		private static int toInt(final String str, final int defaultValue){
			int res = defaultValue;
			try{
				res = Integer.parseInt(str, 10);
			}catch (Throwable t){
				
			}
			return res;
		}
		
		private RecordingProperties(int format, int sampleRate){
			// A format outside WAV..3GP becomes WAV. The sample rate is kept as given, even zero
			// or negative.
			this.format = (format>=FORMAT_WAV && format <= FORMAT_3GP)? format: FORMAT_WAV;
			this.sampleRate = sampleRate;
		}
		
		/**
		 * Example: forWav(16000) gives "0,16000", which fromSerializedString reads back to the
		 * same values.
		 */
		public String toSerializedString(){
			return String.valueOf(this.format) + "," + String.valueOf(this.sampleRate);
		}
		
	}
	
	private final GettableSettableObservableValue<Boolean> realtimePlayback = ObservableValues.toSimpleObservableValue(true);
	private final GettableSettableObservableValue<RecordingProperties> recordingProperties = ObservableValues.toSimpleObservableValue(RecordingProperties.for3gp());
	private final GettableSettableObservableValue<File> file = ObservableValues.toSimpleObservableValue((File)null);
	private final GettableSettableObservableValue<Float> innerPlaybackVolume = ObservableValues.toSimpleObservableValue(1f);
	private final GettableSettableObservableValue<Float> microphoneVolume = ObservableValues.toSimpleObservableValue(1f);
	private GettableSettableObservableValue<AudioExceptionsListener> audioExceptionsListener = ObservableValues.toSimpleObservableValue((AudioExceptionsListener)null);

	public GettableSettableObservableValue<Float> getPlaybackVolume()
	{
		return innerPlaybackVolume;
	}
	
	public GettableSettableObservableValue<Float> getMicrophoneVolume()
	{
		return microphoneVolume;
	}
	
	/**
	 * Setting this stores nothing; it only starts or stops recording. Reads delegate to
	 * recordingState, so the value reflects what the recorder reports.
	 */
	private final GettableSettableObservableValue<Boolean> recordingNotifier = new AbstractGettableSettableObservableValue<Boolean>() 
	{
		@Override
		public synchronized void setValue(Boolean recording) {
			if (recording){
				internalStartRecording();
			}else{
				internalStopRecording();
			}
		}
		
		@Override
		synchronized public Boolean getValue() {
			return recordingState.getValue();
		}
	};

	public GettableSettableObservableValue<Boolean> getRecording()
	{
		return recordingNotifier;
	}

	/**
	 * The audio objects receive this value. Each update also notifies recordingNotifier's
	 * observers, so watchers of getRecording see the change.
	 */
	private final GettableSettableObservableValue<Boolean> recordingState = new SimpleObservableValue<Boolean>(false)
	{
		@Override
		synchronized public void setValue(Boolean value) {
			super.setValue(value);
			recordingNotifier.notifyObservers();
		}
	};
	
	private final GettableSettableObservableValue<Integer> elapsedTime = ObservableValues.toSimpleObservableValue(0);
	private final GettableSettableObservableValue<Integer> playbackDelay = ObservableValues.toSimpleObservableValue(0);

	public RecorderWithRealTimePlayback()
	{
		setParentVolume(null);
	}

	public GettableSettableObservableValue<RecordingProperties> getRecordingProperties(){ return recordingProperties; }

	public GettableSettableObservableValue<AudioExceptionsListener> getAudioExceptionsListener(){
		return audioExceptionsListener;
	}
	
	public GettableSettableObservableValue<Boolean> getRealtimePlayback()
	{
		return realtimePlayback;
	}
	
	public GettableSettableObservableValue<Integer> getPlaybackDelay()
	{
		return playbackDelay;
	}
	
	public GettableSettableObservableValue<File> getFile()
	{
		return file;
	}
	
	public GettableSettableObservableValue<Integer> getElapsedTime()
	{
		return elapsedTime;
	}
	
	synchronized private void internalStartRecording()
	{
		// At most one recorder is held; a running one is stopped before a new one is built.
		if (audioObj!=null) 
			internalStopRecording();
		// The file, sample rate and playback delay are read once here, so changing them
		// mid-recording does not affect the running recorder.
		final RecordingProperties rp = recordingProperties.getValue();
		if (rp.format == RecordingProperties.FORMAT_WAV)
		audioObj = 
				new WavRecorderOnceRunnableAudioObject(
						file.getValue(), rp.sampleRate, playbackDelay.getValue(), recordingState, resultPlaybackVolume, microphoneVolume, realtimePlayback, audioExceptionsListener, elapsedTime);
		else
			audioObj = 
				new ThreeGpRecorderOnceRunnableAudioObject(file.getValue(), recordingState, audioExceptionsListener, elapsedTime);
		audioObj.start();
	}
	
	synchronized private void internalStopRecording()
	{
		if (audioObj!=null){
			audioObj.stop();
			audioObj = null;
		}
	}
	
	/**
	 * Only the constructor calls this, with null, so playback volume is forwarded from
	 * innerPlaybackVolume.
	 */
	private synchronized void setParentVolume(final GettableObservableValue<Float> parentVolume)
	{
		if (parentVolume==null)
			resultPlaybackVolume = new ForwardedGettableObservableValue<Float>(innerPlaybackVolume);
		else{
			resultPlaybackVolume = new BlendedTwoGettableObservableValues<Float, Float, Float>(innerPlaybackVolume, parentVolume)
			{

				@Override
				public Float getValue() 
				{
					final float f = getFirstGettableObservableValue().getValue();
					return getSecondGettableObservableValue().getValue() * f;
				}
				
			};
		}
	}

	
}
