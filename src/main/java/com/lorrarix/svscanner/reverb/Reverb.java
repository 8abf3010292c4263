/*
 * Owns the single reverb effect and the observable values that drive it. The three Integer
 * settings push themselves into the effect whenever set, and enabled records the wanted state and
 * switches the effect. refresh must run to create or recreate the effect; before that getId gives
 * 0 and settings are only stored. Every touch of the effect holds the Reverb monitor and catches
 * Throwable, since a released or missing effect throws.
 */
package com.lorrarix.svscanner.reverb;

import android.media.audiofx.EnvironmentalReverb;
import android.util.Log;

import com.evsalia.moaudio.observableaudio.WavAudioRecorderAndPlayerThread;
import com.evsalia.moaudio.observablevalues.AbstractGettableSettableObservableValue;
import com.evsalia.moaudio.observablevalues.GettableSettableObservableValue;
import com.evsalia.moaudio.observablevalues.SimpleObservableValue;

/**
 * Process-wide reverb: an EnvironmentalReverb on the output mix (session 0), which the players
 * attach as their aux effect by id. Where the device gives no such effect, the id is 0 and the
 * failure is only logged.
 */
public final class Reverb {
    private static final String TAG = Reverb.class.getSimpleName();

    /**
     * Defaults in EnvironmentalReverb's own units: decay time in ms, levels in millibels.
     */
    public static final int DEFAULT_DECAY_TIME = 1490;
    public static final int DEFAULT_ROOM_LEVEL = -1000;
    public static final int DEFAULT_REVERB_LEVEL = 200;

    /**
     * Eager singleton; the private constructor keeps it the only instance.
     */
    private static final Reverb instance = new Reverb();

    public static Reverb get() {
        return instance;
    }

    /**
     * Null before the first refresh, after release, and where creating the effect failed.
     */
    private EnvironmentalReverb effect = null;
    /**
     * The on/off state asked for; refresh gives it to a newly made effect.
     */
    private boolean enabledWanted = false;

    /**
     * Setting it switches the effect; reading it gives the effect's own state, false without one.
     */
    public final GettableSettableObservableValue<Boolean> enabled = new AbstractGettableSettableObservableValue<Boolean>() {
        @Override
        public Boolean getValue() {
            // Locks the Reverb rather than the value, so reads line up with refresh and release,
            // which hold the same monitor.
            synchronized (Reverb.this) {
                try {
                    return effect != null && effect.getEnabled();
                } catch (Throwable t) {
                    return false;
                }
            }
        }

        @Override
        public void setValue(Boolean value) {
            synchronized (Reverb.this) {
                enabledWanted = value;
                applyEnabled();
            }
            // Observers run after the lock is released, so they never run while holding the Reverb
            // monitor.
            notifyObservers();
        }
    };

    /**
     * Each starts at the Reverb default; TabBottom.reloadSettings overwrites them from storage.
     */
    public final GettableSettableObservableValue<Integer> decayTime = new Setting(DEFAULT_DECAY_TIME);
    public final GettableSettableObservableValue<Integer> roomLevel = new Setting(DEFAULT_ROOM_LEVEL);
    public final GettableSettableObservableValue<Integer> reverbLevel = new Setting(DEFAULT_REVERB_LEVEL);

    private Reverb() {
    }

    /**
     * The effect's id for AudioTrack.attachAuxEffect, or 0 (nothing attached) without an effect.
     */
    public synchronized int getId() {
        try {
            return effect != null ? effect.getId() : 0;
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Makes sure a live effect exists, making it again if it was released or lost control, gives
     * it the current settings and on/off state, and hands its id to the echo's playback.
     */
    public void refresh() {
        // The lock covers the liveness check, recreation and applying settings, so no setter sees
        // a half-made effect; the id hand-off and notification run after it.
        synchronized (this) {
            boolean live;
            try {
                // hasControl is false when this effect lost control of the engine, which also
                // triggers recreation.
                live = effect != null && effect.hasControl();
            } catch (Throwable t) {
                // A released effect throws here.
                live = false;
            }
            if (!live) {
                // The stale effect is released before the field is replaced.
                release();
                try {
                    // Priority 0 on audio session 0; if construction throws, effect stays null and
                    // getId later gives 0.
                    effect = new EnvironmentalReverb(0, 0);
                } catch (Throwable t) {
                    Log.w(TAG, "No reverb on this device.", t);
                }
            }
            // Settings go in before the on/off switch, so the effect is configured before it may
            // turn on.
            apply();
            applyEnabled();
        }
        WavAudioRecorderAndPlayerThread.setReverbSessionId(getId());
        // A new effect may report a different enabled state, so observers of enabled are told.
        enabled.notifyObservers();
    }

    private synchronized void release() {
        if (effect != null) {
            try {
                effect.release();
            } catch (Throwable ignored) {
            }
            effect = null;
        }
    }

    private synchronized void applyEnabled() {
        if (effect != null) {
            try {
                effect.setEnabled(enabledWanted);
            } catch (Throwable t) {
                Log.w(TAG, "Cannot switch reverb.", t);
            }
        }
    }

    private synchronized void apply() {
        if (effect == null) {
            return;
        }
        try {
            // The level setters take short millibels; the slider ranges in TabBottom, down to
            // -9000 and up to 2000, fit a short.
            effect.setDecayTime(decayTime.getValue());
            effect.setRoomLevel(roomLevel.getValue().shortValue());
            effect.setReverbLevel(reverbLevel.getValue().shortValue());
        } catch (Throwable t) {
            Log.w(TAG, "Cannot apply reverb settings.", t);
        }
    }

    /**
     * A setting that is applied to the effect whenever it is set.
     */
    private final class Setting extends SimpleObservableValue<Integer> {
        Setting(Integer value) {
            super(value);
        }

        @Override
        public void setValue(Integer value) {
            // Stores and notifies through the superclass first, then apply pushes all three
            // settings, not just this one.
            super.setValue(value);
            apply();
        }
    }
}
