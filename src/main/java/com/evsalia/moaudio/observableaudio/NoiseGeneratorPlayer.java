/*
 * Plays generated noise on a NoisePlayer, driven through observable values. Setting playing to
 * true builds a fresh player using the noise type, the sample rate and the current combined
 * volume. Setting it false closes the player. The combined volume is innerVolume, optionally
 * multiplied by a parent volume. Changes to it reach a running player through volumeObserver.
 * Failures reach the registered AudioExceptionsListener, and completion sets playing back to
 * false.
 */
package com.evsalia.moaudio.observableaudio;

import com.evsalia.moaudio.AudioException;
import com.evsalia.moaudio.AudioExceptionsListener;
import com.evsalia.moaudio.observablevalues.AbstractGettableValueObserver;
import com.evsalia.moaudio.observablevalues.BlendedTwoGettableObservableValues;
import com.evsalia.moaudio.observablevalues.ForwardedGettableObservableValue;
import com.evsalia.moaudio.observablevalues.GettableObservableValue;
import com.evsalia.moaudio.observablevalues.GettableSettableObservableValue;
import com.evsalia.moaudio.observablevalues.SimpleObservableValue;
import com.evsalia.moaudio.observablevalues.ValueObserver;
import com.evsalia.moaudio.observablevalues.WeaklyReferencedValueObserver;
import com.evsalia.moaudio.observablevalues.utils.ObservableValues;
import com.evsalia.moaudio.utils.CompletionListener;
import com.evsalia.moaudio.utils.tools.NoisePlayer;

public class NoiseGeneratorPlayer 
{
	/**
	 * Private token used to tag observers, so setParentVolume can remove only the ones it added.
	 */
	private final Object domainId = new Object();
	private GettableObservableValue<Float> resultVolume;
	private NoisePlayer noisePlayer = null;
	private int sampleRate = 8000;
	
	public NoiseGeneratorPlayer()
	{
		// Field initializers run before this body, so innerVolume and volumeObserver are already
		// set when this call uses them.
		setParentVolume(null);
	}
	
	public synchronized void setParentVolume(final GettableObservableValue<Float> parentVolume)
	{
		// Observers on the old result volume are removed first, so a replaced volume stops driving
		// the player.
		if (resultVolume!=null){
			resultVolume.removeObserversInDomain(domainId);
			resultVolume = null;
		}
		if (parentVolume==null)
			resultVolume = new ForwardedGettableObservableValue<Float>(innerVolume);
		else{
			resultVolume = new BlendedTwoGettableObservableValues<Float, Float, Float>(innerVolume, parentVolume)
			{

				@Override
				public Float getValue() 
				{
					final float f = getFirstGettableObservableValue().getValue();
					// Example: inner 0.5 and parent 0.8 give 0.4.
					return getSecondGettableObservableValue().getValue() * f;
				}
				
			};
		}
		resultVolume.addObserverInDomain(new WeaklyReferencedValueObserver<>(volumeObserver), domainId);
	}
	
	/**
	 * The player is started or stopped before the new value is stored and observers are notified.
	 */
	private final GettableSettableObservableValue<Boolean> playing = new SimpleObservableValue<Boolean>(false) {
		@Override
		public synchronized void setValue(Boolean value) {
			if (value)
				internalStartAudio();
			else
				internalStopAudio();
			super.setValue(value);
		}
	};
	
		
	private final GettableSettableObservableValue<Float> innerVolume = ObservableValues.toSimpleObservableValue(1f);
	
	private final ValueObserver<Float> volumeObserver = 
			new AbstractGettableValueObserver<Float>() {

				@Override
				public void onGettableValueUpdated(GettableObservableValue<Float> changedObservableValue) {
					// Locks on the outer instance, the same lock as internalStartAudio and
					// internalStopAudio, so noisePlayer cannot be swapped mid-update.
					synchronized (NoiseGeneratorPlayer.this) {
						if (noisePlayer!=null)
							noisePlayer.setVolume(changedObservableValue.getValue());
					}
				}};

	public GettableSettableObservableValue<Float> getVolume()
	{
		return innerVolume;
	}
	
	private GettableSettableObservableValue<AudioExceptionsListener> audioExceptionsListener = ObservableValues.toSimpleObservableValue((AudioExceptionsListener)null);
	public GettableSettableObservableValue<Boolean> getPlaying() {
		return playing;
	}
	
	public GettableSettableObservableValue<AudioExceptionsListener> getAudioExceptionsListener() {
		return audioExceptionsListener;
	}
	
	private final GettableSettableObservableValue<Integer> noiseType = ObservableValues.toSimpleObservableValue(0);
	public GettableSettableObservableValue<Integer> getNoiseType() {
		return noiseType;
	}
	
	private synchronized void internalStartAudio()
	{
		// Starting while a player exists stops it first, so at most one player is held.
		if (noisePlayer!=null)
			internalStopAudio();
		noisePlayer = new NoisePlayer(noiseType, sampleRate);
		noisePlayer.setVolume(resultVolume.getValue());
		noisePlayer.setCompletionListener(new CompletionListener() {
			
			@Override
			public void onComplete(boolean result) {
				// A false result is reported as an error when a listener is set. Either way,
				// playing is reset to false.
				if (!result){
					AudioExceptionsListener ael = audioExceptionsListener.getValue();
					if (ael!=null)
						ael.onAudioException(new AudioException("Error while playing noise."));
				}
				playing.setValue(false);
			}
		});
		noisePlayer.start();
	}
	
	private synchronized void internalStopAudio()
	{
		if (noisePlayer!=null)
		{
			try{
				// The thread is joined for at most 1000 ms, and only when close returns true. Any
				// throwable is printed, and the reference is still cleared.
				if (noisePlayer.close()){
					noisePlayer.join(1000);
				}
			}catch (Throwable t){
				t.printStackTrace();
			}
			noisePlayer = null;
		}
	}
}
