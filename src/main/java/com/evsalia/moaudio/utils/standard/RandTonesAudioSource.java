/*
 * Plays random tones through a RandTonePlayer thread, at a volume equal to its own volume or to
 * that times an optional parent volume. The constructor builds resultVolume and adds observers
 * that push volume and pause changes into the current player. startAudio makes a fresh player from
 * the stored range, duration and current values, and stopAudio or release tear it down. The player
 * field is replaced only in methods synchronized on the source, and the observers lock the same
 * monitor, so a change never lands on a player while it is being swapped.
 */
package com.evsalia.moaudio.utils.standard;

import android.util.Log;

import com.evsalia.moaudio.utils.CompletionListener;
import com.evsalia.moaudio.utils.SValAudioSource;
import com.evsalia.moaudio.utils.svals.SVal;
import com.evsalia.moaudio.utils.svals.SValBlender;
import com.evsalia.moaudio.utils.svals.SValDependingSVal;
import com.evsalia.moaudio.utils.svals.SimpleSVal;
import com.evsalia.moaudio.utils.tools.RandTonePlayer;

public class RandTonesAudioSource extends SValAudioSource {
	private static final String TAG = RandTonesAudioSource.class.getSimpleName();

	private RandTonePlayer randTonePlayer = null;
	private final int minHz;
	private final int maxHz;
	private final float toneDurationInSeconds;

	/**
	 * Set by setVolume, starts at 1, and is one input of resultVolume.
	 */
	private final SVal<Float> innerVolume = SVal.withSimpleValue(1f);
	private final SVal<Float> resultVolume;
	/**
	 * Pause between tones, 100 by default; each new player gets it, and a running player receives
	 * later changes through the observer.
	 */
	private final SVal<Integer> timeBetweenSounds = new SimpleSVal<Integer>(100);

	/**
	 * Handed to each player created in startAudio and set to false by release; stays null unless
	 * setAnchorForCanPlay is called.
	 */
	private SVal<Boolean> canPlay = null;
	public void setAnchorForCanPlay(SVal<Boolean> canPlay) {
		this.canPlay = canPlay;
	}

	public RandTonesAudioSource(SVal<Float> parentVolume, int minHz, int maxHz, float toneDurationInSeconds) {
		this.minHz = minHz;
		this.maxHz = maxHz;
		this.toneDurationInSeconds = toneDurationInSeconds;

		// Without a parent, resultVolume mirrors innerVolume alone; with one it is their product,
		// e.g. inner 0.5 and parent 0.8 give 0.4.
		if (parentVolume == null) {
			resultVolume = new SValDependingSVal<Float, Float>(null, innerVolume) {
				@Override
				protected Float getComputedResult(Float innerValue, Float dependingValue) {
					return dependingValue;
				}
			};
		} else {
			resultVolume = new SValBlender<Float, Float, Float>(innerVolume, parentVolume) {
				@Override
				protected Float getComputedResult(Float val1, Float val2) {
					return val1 * val2;
				}
			};
		}

		resultVolume.addObserver(new SValObserver<Float>() {
			@Override
			public void onChange(Float newValue) {
				synchronized (RandTonesAudioSource.this) {
					if (randTonePlayer != null) {
						randTonePlayer.setVolume(newValue);
					}
				}
			}
		});
		timeBetweenSounds.addObserver(new SValObserver<Integer>() {
			@Override
			public void onChange(Integer newValue) {
				synchronized (RandTonesAudioSource.this) {
					if (randTonePlayer != null) {
						randTonePlayer.setTimeBetweenTones(newValue);
					}
				}
			}
		});

		addObserver(new SValObserver<Boolean>() {
			@Override
			public void onChange(Boolean newValue) {
			}
		});

	}

	@Override
	public synchronized void startAudio() {
		Log.d(TAG, "START rand tones dur#" + toneDurationInSeconds);
		// A second start first stops the running player, so the source holds at most one player.
		if (randTonePlayer != null) {
			stopAudio();
		}
		randTonePlayer = new RandTonePlayer(minHz, maxHz, toneDurationInSeconds);
		randTonePlayer.setAnchorStateShouldPlay(canPlay);
		// Current values are read here because the observers only update a player that already
		// exists, so changes made while stopped take effect on the next start.
		randTonePlayer.setVolume(resultVolume.getValue());
		randTonePlayer.setTimeBetweenTones(timeBetweenSounds.getValue());
		// When the player finishes, the source reports state false through notifyAudioSourceState.
		randTonePlayer.setCompletionListener(new CompletionListener() {
			@Override
			public void onComplete(boolean result) {
				notifyAudioSourceState(false, null);
			}
		});
		randTonePlayer.start();
	}


	@Override
	public synchronized void stopAudio() {
		Log.d(TAG, "STOP rand tones dur#" + toneDurationInSeconds + (toneDurationInSeconds > 1 ? " LONG TONE!" : ""));
		if (randTonePlayer != null) {
			// Cancels, then closes, and waits up to one second for the player thread only when
			// close returns true; any exception is printed and the field is cleared either way.
			randTonePlayer.cancelAsync();
			try {
				if (randTonePlayer.close())
					randTonePlayer.join(1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
			randTonePlayer = null;
		}
	}

	@Override
	public synchronized void release() {
		//self killing
		if (canPlay != null) {
			canPlay.setValue(false);
		}

		Log.d(TAG, "RELEASE rand tones dur#" + toneDurationInSeconds);
		if (randTonePlayer != null) {
			randTonePlayer.cancelAsync();
			try {
				randTonePlayer.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			randTonePlayer = null;
		}
	}

	public void setVolume(float vol) {
		innerVolume.setValue(vol);
	}

	public SVal<Float> getInnerVolume() {
		return innerVolume;
	}

	public SVal<Float> getResultVolume() {
		return resultVolume;
	}

	public void setTimeBetweenSounds(int timeBetweenSounds) {
		this.timeBetweenSounds.setValue(timeBetweenSounds);
	}

	public SVal<Integer> getTimeBetweenSoundsSVal() {
		return timeBetweenSounds;
	}
}
