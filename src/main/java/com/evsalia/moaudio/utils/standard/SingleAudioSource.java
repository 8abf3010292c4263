/*
 * Plays one audio resource or file through a DumbMediaPlayer, looping by default, at innerVolume
 * alone or at its product with a parent volume. Volume changes are forwarded to the player as they
 * happen, while the looped flag and the choice of source are read only when startAudio runs.
 */
package com.evsalia.moaudio.utils.standard;

import android.content.Context;

import com.evsalia.moaudio.utils.DumbMediaPlayer;
import com.evsalia.moaudio.utils.SValAudioSource;
import com.evsalia.moaudio.utils.svals.SVal;
import com.evsalia.moaudio.utils.svals.SValBlender;
import com.evsalia.moaudio.utils.svals.SValDependingSVal;

import java.io.File;

public class SingleAudioSource extends SValAudioSource {
	private final DumbMediaPlayer mp;
	private final int resId;
	private final File file;
	/**
	 * Read only in startAudio, so setLooped affects the next start, not playback already running.
	 */
	private boolean looped = true;

	private final SVal<Float> innerVolume = SVal.withSimpleValue(1f);
	private final SVal<Float> resultVolume;

	/**
	 * Shared by both public constructors, and exactly one source is set: a resource id with a
	 * context, or a file with a null context and resId -1.
	 */
	private SingleAudioSource(Context ctx, int resId, File file, SVal<Float> parentVolume) {
		mp = new DumbMediaPlayer(ctx);
		this.resId = resId;
		this.file = file;

		// Without a parent, resultVolume mirrors innerVolume; with one it is inner times parent,
		// e.g. 1 and 0.5 give 0.5.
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

		// The player is final and exists from construction, so every change is sent to it, even
		// while stopped.
		resultVolume.addObserver(new SValObserver<Float>() {
			@Override
			public void onChange(Float newValue) {
				mp.setVolume(newValue);
			}
		});
	}

	public SingleAudioSource(File file, SVal<Float> parentVolume) {
		this(null, -1, file, parentVolume);
	}

	public SingleAudioSource(Context ctx, int resId, SVal<Float> parentVolume) {
		this(ctx, resId, null, parentVolume);
	}

	@Override
	public synchronized void startAudio() {
		// A non-null file takes precedence; otherwise the resource id is played.
		if (file == null) {
			mp.start(resId, resultVolume.getValue(), looped, null);
		} else {
			mp.start(file, resultVolume.getValue(), looped, null);
		}
	}

	@Override
	public synchronized void stopAudio() {
		mp.stop();
	}

	@Override
	public synchronized void release() {
		mp.release();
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

	public void setLooped(boolean v) {
		this.looped = v;
	}
}
