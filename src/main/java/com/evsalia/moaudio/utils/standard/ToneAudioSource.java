/*
 * Plays a continuous tone at hz through a TonePlayer thread, at innerVolume or at its product with
 * a parent volume. startAudio creates a player with the current resultVolume, and later volume
 * changes reach whichever player the observer finds. stopAudio or release close that player and
 * drop it.
 */
package com.evsalia.moaudio.utils.standard;

import com.evsalia.moaudio.utils.CompletionListener;
import com.evsalia.moaudio.utils.SValAudioSource;
import com.evsalia.moaudio.utils.svals.SVal;
import com.evsalia.moaudio.utils.svals.SValBlender;
import com.evsalia.moaudio.utils.svals.SValDependingSVal;
import com.evsalia.moaudio.utils.tools.TonePlayer;

public class ToneAudioSource extends SValAudioSource {
	private TonePlayer tonePlayer = null;
	private final int hz;

	private final SVal<Float> innerVolume = SVal.withSimpleValue(1f);
	private final SVal<Float> resultVolume;

	public ToneAudioSource(SVal<Float> parentVolume, int hz) {
		this.hz = hz;

		// Without a parent, resultVolume mirrors innerVolume; with one it is inner times parent,
		// e.g. 0.4 and 0.5 give 0.2.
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
				// Not synchronized, unlike the other sources: the player is read once, so start and
				// stop may replace tonePlayer meanwhile without it turning null here.
				TonePlayer player = tonePlayer;
				if (player != null) {
					player.setVolume(newValue);
				}
			}
		});
	}

	@Override
	public synchronized void startAudio() {
		// Stopping the old player first keeps a single player per source.
		if (tonePlayer != null) {
			stopAudio();
		}
		tonePlayer = new TonePlayer(hz);
		// Reads the volume now, since the observer skips changes while no player exists.
		tonePlayer.setVolume(resultVolume.getValue());
		// When the player finishes, the source reports state false through notifyAudioSourceState.
		tonePlayer.setCompletionListener(new CompletionListener() {
			@Override
			public void onComplete(boolean result) {
				notifyAudioSourceState(false, null);
			}
		});
		tonePlayer.start();
	}


	@Override
	public synchronized void stopAudio() {
		if (tonePlayer != null) {
			// Closes the player directly, then joins for at most one second when close returns
			// true; exceptions are printed and the field is cleared regardless.
			try {
				if (tonePlayer.close())
					tonePlayer.join(1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
			tonePlayer = null;
		}
	}

	@Override
	public synchronized void release() {
		// Closes without joining, so release returns without waiting for the player thread to end.
		if (tonePlayer != null) {
			try {
				tonePlayer.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			tonePlayer = null;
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
