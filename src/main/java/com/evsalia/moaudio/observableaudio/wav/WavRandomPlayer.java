/*
 * Lets callers start and stop WAV playback by setting an observable playing flag, and exposes
 * observable volume, delay, snippet length, source and exception-listener settings. Setting
 * playing to true first stops any running player. A directory source then goes to a FolderPlayer,
 * and any other source goes to a new WavRandomPlayerThread that shares playingState, resultVolume
 * and the timing values. Reading playing returns playingState, whose setter drops reports from
 * threads a restart has replaced and then notifies playing's observers. The volume fed to players
 * is the inner volume times an optional parent volume.
 */
package com.evsalia.moaudio.observableaudio.wav;

import com.evsalia.moaudio.AudioExceptionsListener;
import com.evsalia.moaudio.observablevalues.AbstractGettableSettableObservableValue;
import com.evsalia.moaudio.observablevalues.GettableObservableValue;
import com.evsalia.moaudio.observablevalues.GettableSettableObservableValue;
import com.evsalia.moaudio.observablevalues.MutableBlendedTwoGettableObservableValues;
import com.evsalia.moaudio.observablevalues.SimpleObservableValue;
import com.evsalia.moaudio.observablevalues.utils.ObservableValues;

public class WavRandomPlayer {
	private volatile WavRandomPlayerThread wavPlayer = null;
	private FolderPlayer folderPlayer = null;
	
	/**
	 * The synchronized setter turns true into a restart and false into a stop, so setting true
	 * while already playing replaces the running player.
	 */
	private final GettableSettableObservableValue<Boolean> playing = new AbstractGettableSettableObservableValue<Boolean>(){
		@Override
		public synchronized void setValue(Boolean newValue) {
			if (newValue){
				internalStartAudio();
			} else {
				internalStopAudio();
			}
		}

		@Override
		public Boolean getValue() {
			return playingState.getValue();
		}
	};
	
	/**
	 * Every state change made by the player thread is forwarded to observers of playing, which
	 * stores no value of its own. A thread that a restart has replaced reports no more.
	 */
	private final GettableSettableObservableValue<Boolean> playingState = new SimpleObservableValue<Boolean>(false) {
		@Override
		public void setValue(Boolean value) {
			Thread current = wavPlayer;
			// After a stop with no restart, wavPlayer is null, so the stopped thread's final
			// report of false still gets through.
			if (Thread.currentThread() instanceof WavRandomPlayerThread && current != null && current != Thread.currentThread()) {
				return;
			}
			super.setValue(value);
			playing.notifyObservers();
		};
	};
	
	private final GettableSettableObservableValue<Float> innerVolume = ObservableValues.toSimpleObservableValue(1.0f);
	private MutableBlendedTwoGettableObservableValues<Float, Float, Float> resultVolume = new MutableBlendedTwoGettableObservableValues<Float, Float, Float>(innerVolume, null){
		@Override
		public Float getValue() {
			GettableObservableValue<Float> parentVolume = getSecondGettableObservableValue();
			// With no parent the factor is 1. For example, inner 0.5 with parent 0.8 gives 0.4.
			float parentFactor = parentVolume == null ? 1 : parentVolume.getValue();
			return getFirstGettableObservableValue().getValue() * parentFactor;
		}
	};
	
	private GettableSettableObservableValue<Integer> delayInMs = ObservableValues.toSimpleObservableValue(150);
	private GettableSettableObservableValue<Integer> lengthInMs = ObservableValues.toSimpleObservableValue(150);
	
	private final GettableSettableObservableValue<WavRandomPlayerThread.WavResource> file = ObservableValues.toSimpleObservableValue((WavRandomPlayerThread.WavResource)null);
	private GettableSettableObservableValue<AudioExceptionsListener> audioExceptionsListener = ObservableValues.toSimpleObservableValue((AudioExceptionsListener)null);
	
	private final boolean normalPlaying;
	
	public WavRandomPlayer (boolean normalPlaying) {
		this.normalPlaying = normalPlaying;
	}
	
	public WavRandomPlayer () {
		this(false);
	}
	
	public synchronized void setParentVolume(GettableObservableValue<Float> parentVolume){
		resultVolume.setSecondObservableValue(parentVolume);
	}
	
	public GettableSettableObservableValue<Float> getVolume() {
		return innerVolume;
	}

	public GettableSettableObservableValue<Boolean> getPlaying(){
		return playing;
	}
	
	public GettableSettableObservableValue<Integer> getDelayInMs(){
		return delayInMs;
	}
	
	public GettableSettableObservableValue<Integer> getLengthInMs(){
		return lengthInMs;
	}
	
	public GettableSettableObservableValue<WavRandomPlayerThread.WavResource> getFile(){
		return file;
	}
	
	public GettableSettableObservableValue<AudioExceptionsListener> getAudioExceptionsListener(){
		return audioExceptionsListener;
	}
	
	private synchronized void internalStartAudio(){
		// Stopping first means at most one thread or folder player is held at a time.
		if ((wavPlayer != null) || (folderPlayer != null))
			internalStopAudio();

		WavRandomPlayerThread.WavResource resource = file.getValue();
		// Only a file resource that is a directory takes the folder path; an asset, a plain file
		// or a null resource goes to a thread.
		if (resource != null && resource.isFile && resource.file.isDirectory()) {
			folderPlayer = new FolderPlayer(resource.file, resultVolume, delayInMs);
			folderPlayer.getPlaying().setValue(true);
			// The folder player does not share playingState, so its state is copied across once
			// here.
			playingState.setValue(folderPlayer.getPlaying().getValue());
		} else{
			// The thread reports its own state through playingState once it runs, so nothing is
			// set here.
			wavPlayer = new WavRandomPlayerThread(file.getValue(), playingState, resultVolume, delayInMs, lengthInMs, normalPlaying);
			wavPlayer.setAudioExceptionsListener(audioExceptionsListener);
			wavPlayer.start();
		}
	}
	
	private synchronized void internalStopAudio(){
		if (wavPlayer != null){
			try {
				// close returns true only if the thread had not stopped yet, and only then does
				// this wait, for at most 100 ms, for the play loop to see the flag and exit.
				if (wavPlayer.close())
					wavPlayer.join(100);
			} catch (Throwable e){
				e.printStackTrace();
			}
			wavPlayer = null;
		}
		if (folderPlayer != null){
			try {
				folderPlayer.getPlaying().setValue(false);
			} catch (Throwable e){
				e.printStackTrace();
			}
			folderPlayer = null;
			// Stopping the folder path must report false itself, because no thread will do it.
			playingState.setValue(false);
		}
	}
}
