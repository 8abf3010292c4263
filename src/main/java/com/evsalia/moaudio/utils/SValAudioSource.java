/*
 * Ties an AudioSource to a Boolean SVal. start and stop call setValue only when the playing state
 * actually changes. setValueWithNotifyNobody records the new state and calls the subclass's
 * startAudio or stopAudio. notifyAudioSourceState lets a subclass report a change it detected
 * itself, updating the flag and notifying observers without starting or stopping audio.
 */
package com.evsalia.moaudio.utils;

import com.evsalia.moaudio.utils.svals.SVal;

/**
 * Audio source whose playing state is exposed as an SVal; setting the value
 * starts or stops the audio.
 */
public abstract class SValAudioSource extends SVal<Boolean> implements AudioSource {

    /**
     * Starts false, so the first start triggers playback and a stop before any start does nothing.
     */
    private Boolean playing = false;

    @Override
    public final void start() {
        if (!playing) setPlayingStateForObservers(true);
    }

    @Override
    public final void stop() {
        if (playing) setPlayingStateForObservers(false);
    }

    @Override
    public final Boolean getValue() { return playing; }

    /**
     * Only adds this object's lock around the inherited behaviour.
     */
    @Override
    public synchronized void setValueWithoutNotifying(Boolean value, Object nonNotifable) {
        super.setValueWithoutNotifying(value, nonNotifable);
    }

    @Override
    protected final synchronized void setValueWithNotifyNobody(Boolean value) {
        playing = value;
        if (playing) {
            startAudio();
        } else {
            stopAudio();
        }
    }

    protected final void notifyAudioSourceState(Boolean value, Object nonNotifable) {
        playing = value;
        notifyObservers(nonNotifable);
    }

    private void setPlayingStateForObservers(Boolean isPlaying) {
        setValue(isPlaying);
    }

    protected abstract void startAudio();

    protected abstract void stopAudio();

}
