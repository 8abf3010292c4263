/*
 * Wires the reverb panel's three sliders and labels to the reverb's observable settings through
 * BindHelper, and moves those settings to and from ReverbPreferencesManager. The constructor binds
 * each slider with a linear converter between slider position and the effect's units. saveState
 * writes the current values out, and reloadSettings reads them back into a Reverb with no UI
 * involved. voRetainer is handed to every binding and lives as long as this panel.
 */
package com.lorrarix.svscanner.reverb;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.lorrarix.svscanner.R;
import com.lorrarix.svscanner.impr.rec.BindHelper;
import com.galratec.relativeui.views.RelativeSlider;
import com.galratec.relativeui.views.wrapped.RelativeWrappedTextView;
import com.evsalia.moaudio.observablevalues.utils.WeaklyReferencedValueObserversRetainer;

import java.util.Locale;

/**
 * Reverb settings panel: binds a slider and label to each setting of the reverb, and persists them
 * through ReverbPreferencesManager.
 */
public final class TabBottom
{
    /**
     * Kept in a field so the object given to every binding stays reachable as long as this
     * TabBottom.
     */
    private final @NonNull WeaklyReferencedValueObserversRetainer voRetainer = new WeaklyReferencedValueObserversRetainer();
    private final @NonNull ReverbPreferencesManager prefs;
    private final @NonNull Reverb reverb;

    public TabBottom(@NonNull Activity activity, @NonNull Reverb reverb)
    {
        this.reverb = reverb;
        prefs = new ReverbPreferencesManager(activity);
        BindHelper bu = new BindHelper(activity, voRetainer);
        // Decay spans 100 to 20000 ms, e.g. slider 0.5 gives round(100 + 19900 × 0.5) = 10050,
        // shown as DECAY TIME: 10050 MS.
        bu.bindSlider((RelativeSlider) activity.findViewById(R.id.reverb_sliderDecayTime),
                (RelativeWrappedTextView) activity.findViewById(R.id.reverb_labelDecayTime), reverb.decayTime,
                linearConverter(100, 20000, "DECAY TIME: %d MS"));
        // Room level spans -9000 to 0 mB; the default -1000 sits at (-1000 + 9000) / 9000 ≈ 0.889
        // of the slider.
        bu.bindSlider((RelativeSlider) activity.findViewById(R.id.reverb_sliderRoomLevel),
                (RelativeWrappedTextView) activity.findViewById(R.id.reverb_labelRoomLevel), reverb.roomLevel,
                linearConverter(-9000, 0, "ROOM LEVEL: %d mB"));
        // Reverb level spans -9000 to 2000 mB; the default 200 sits at (200 + 9000) / 11000 ≈
        // 0.836.
        bu.bindSlider((RelativeSlider) activity.findViewById(R.id.reverb_sliderReverbLevel),
                (RelativeWrappedTextView) activity.findViewById(R.id.reverb_labelReverbLevel), reverb.reverbLevel,
                linearConverter(-9000, 2000, "REVERB LEVEL: %d mB"));
    }

    public void saveState()
    {
        // Reads the live values, so whatever the sliders last set is what gets written.
        prefs.setDecayTime(reverb.decayTime.getValue());
        prefs.setRoomLevel(reverb.roomLevel.getValue());
        prefs.setReverbLevel(reverb.reverbLevel.getValue());
    }

    /**
     * Loads the saved settings into the reverb, or its defaults when nothing is saved.
     */
    public static void reloadSettings(@NonNull Context context, @NonNull Reverb reverb)
    {
        ReverbPreferencesManager prefs = new ReverbPreferencesManager(context);
        // Each setValue goes through Reverb's Setting, so loading also applies the values to an
        // existing effect.
        reverb.decayTime.setValue(prefs.getDecayTime());
        reverb.roomLevel.setValue(prefs.getRoomLevel());
        reverb.reverbLevel.setValue(prefs.getReverbLevel());
    }

    /**
     * Maps the slider's 0..1 straight onto min..max, the effect's own range for the setting.
     */
    static BindHelper.SliderValueConverter<Integer> linearConverter(final int min, final int max, final String format)
    {
        return new BindHelper.SliderValueConverter<Integer>()
        {
            @Override
            public @NonNull Integer toStateValue(float fromSlider)
            {
                // Math.round of a float gives an int, so values snap to whole units; input outside
                // 0..1 is not clamped and lands outside min..max.
                return Math.round(min + (max - min) * fromSlider);
            }

            @Override
            public float toProgress(@NonNull Integer propertyValue)
            {
                // Inverse of toStateValue, e.g. 10050 in 100..20000 gives 9950 / 19900 = 0.5.
                return (propertyValue - min) / (float) (max - min);
            }

            @Override
            public CharSequence getTextForStateValue(@NonNull Integer propertyValue)
            {
                // Locale.US keeps digits and the minus sign in ASCII whatever the device locale,
                // e.g. -9000 prints as -9000.
                return String.format(Locale.US, format, propertyValue);
            }
        };
    }
}
