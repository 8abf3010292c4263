/*
 * Plays a tone built from hz, msTone and msPause through a TimedTonePlayer thread, at innerVolume
 * or at its product with a parent volume. startAudio builds a new player from these fixed settings
 * and the current resultVolume. The volume observer forwards later changes to whatever player is
 * current, and stopAudio or release discard that player. The player field changes only under the
 * source's monitor.
 */
package com.evsalia.moaudio.utils.standard;

import com.evsalia.moaudio.utils.CompletionListener;
import com.evsalia.moaudio.utils.SValAudioSource;
import com.evsalia.moaudio.utils.svals.SVal;
import com.evsalia.moaudio.utils.svals.SValBlender;
import com.evsalia.moaudio.utils.svals.SValDependingSVal;
import com.evsalia.moaudio.utils.tools.TimedTonePlayer;

public class TimedTonesAudioSource extends SValAudioSource {

	private TimedTonePlayer timedTonePlayer = null;
	private final int hz;
	/**
	 * Fixed at construction and passed unchanged to every player that startAudio creates.
	 */
	private final int msTone, msPause;

	private final SVal<Float> innerVolume = SVal.withSimpleValue(1f);
	private final SVal<Float> resultVolume;

	/**
	 * Used only by release, which sets it to false; startAudio does not pass it to the player.
	 */
	private SVal<Boolean> canPlay = null;
	public void setAnchorForCanPlay(SVal<Boolean> canPlay) {
		this.canPlay = canPlay;
	}

	public TimedTonesAudioSource(SVal<Float> parentVolume, int hz, int msTone, int msPause) {
		this.hz = hz;
		this.msTone = msTone;
		this.msPause = msPause;
		// Without a parent, resultVolume mirrors innerVolume; with one it is inner times parent,
		// e.g. 0.6 and 0.5 give 0.3.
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
				// Locks on the source because startAudio and stopAudio replace timedTonePlayer
				// under the same monitor.
				synchronized (TimedTonesAudioSource.this) {
					if (timedTonePlayer != null) {
						timedTonePlayer.setVolume(newValue);
					}
				}
			}
		});
	}

	@Override
	public synchronized void startAudio() {
		// Restarting stops the old player first, so two players never run for this source.
		if (timedTonePlayer != null) {
			stopAudio();
		}
		timedTonePlayer = new TimedTonePlayer(hz, msTone, msPause);
		// Volume is read at start because the observer only updates a player that exists.
		timedTonePlayer.setVolume(resultVolume.getValue());
		timedTonePlayer.setCompletionListener(new CompletionListener() {
			@Override
			public void onComplete(boolean result) {
				notifyAudioSourceState(false, null);
			}
		});
		timedTonePlayer.start();
	}


	@Override
	public synchronized void stopAudio() {
		if (timedTonePlayer != null) {
			timedTonePlayer.cancelAsync();
			try {
				// Joins for at most one second, and only when close returns true; failures are
				// printed and the field is cleared regardless.
				if (timedTonePlayer.close())
					timedTonePlayer.join(1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
			timedTonePlayer = null;
		}
	}

	@Override
	public synchronized void release() {
		// Unlike stopAudio, release clears the anchor and closes the player without waiting for
		// its thread.
		if (canPlay != null) {
			canPlay.setValue(false);
		}

		if (timedTonePlayer != null) {
			timedTonePlayer.cancelAsync();
			try {
				timedTonePlayer.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			timedTonePlayer = null;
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

}
