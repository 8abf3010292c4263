/*
 * Plays generated noise on a NoisePlayer that is created anew on every start and discarded on
 * stop. The noise type given at construction and the sample rate set before start are passed to
 * each new player. Volume is the inner volume combined with an optional parent volume and is
 * applied to the current player when one exists. When the player reports completion, the source
 * calls notifyAudioSourceState with false.
 */
package com.evsalia.moaudio.utils.standard;

import com.evsalia.moaudio.observablevalues.SimpleObservableValue;
import com.evsalia.moaudio.utils.CompletionListener;
import com.evsalia.moaudio.utils.SValAudioSource;
import com.evsalia.moaudio.utils.svals.SVal;
import com.evsalia.moaudio.utils.svals.SValBlender;
import com.evsalia.moaudio.utils.svals.SValDependingSVal;
import com.evsalia.moaudio.utils.tools.NoisePlayer;

public class NoiseAudioSource extends SValAudioSource {

    private NoisePlayer noisePlayer = null;
    private final SVal<Float> innerVolume = SVal.withSimpleValue(1f);
    private final SVal<Float> resultVolume;
    private final int noiseType;
    /**
     * Read only when a player is created, so a change takes effect at the next startAudio.
     */
    private int sampleRate = 8000;

    public NoiseAudioSource(SVal<Float> parentVolumeSVal) {
        // Delegates with a noise type of -1.
        this(parentVolumeSVal, -1);
    }

    public NoiseAudioSource(SVal<Float> parentVolumeSVal, int noiseType) {
        this.noiseType = noiseType;

        if (parentVolumeSVal == null) {
            resultVolume = new SValDependingSVal<Float, Float>(null, innerVolume) {
                @Override
                protected Float getComputedResult(Float innerValue, Float dependingValue) {
                    return dependingValue;
                }
            };
        } else {
            resultVolume = new SValBlender<Float, Float, Float>(innerVolume, parentVolumeSVal) {
                @Override
                protected Float getComputedResult(Float val1, Float val2) {
                    return val1 * val2;
                }
            };
        }

        resultVolume.addObserver(new SVal.SValObserver<Float>() {
            @Override
            public void onChange(Float newValue) {
                synchronized (NoiseAudioSource.this) {
                    // With no player the change is not applied anywhere; startAudio reads
                    // resultVolume again when it creates the next player.
                    if (noisePlayer != null) {
                        noisePlayer.setVolume(newValue);
                    }
                }
            }
        });

    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    @Override
    public synchronized void startAudio() {
        // Stops the current player first, so at most one player exists per source.
        if (noisePlayer != null) {
            stopAudio();
        }
        noisePlayer = new NoisePlayer(new SimpleObservableValue<Integer>(noiseType), sampleRate);
        // The current result volume is applied before starting, since the observer only reacts to
        // later changes.
        noisePlayer.setVolume(resultVolume.getValue());
        noisePlayer.setCompletionListener(new CompletionListener() {
            @Override
            public void onComplete(boolean result) {
                notifyAudioSourceState(false, null);
            }
        });
        noisePlayer.start();
    }

    @Override
    public synchronized void stopAudio() {
        if (noisePlayer != null) {
            try {
                // join(1000) waits at most one second, and only when close returns true.
                if (noisePlayer.close()) {
                    noisePlayer.join(1000);
                }
            } catch (Exception e) {
                // Errors while closing are only printed; the player reference is dropped either
                // way.
                e.printStackTrace();
            }
            noisePlayer = null;
        }
    }

    @Override
    public synchronized void release() {
        if (noisePlayer != null) {
            try {
                // Unlike stopAudio, release closes the player without waiting for it.
                noisePlayer.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            noisePlayer = null;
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
