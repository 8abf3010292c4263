/*
 * Persists the recording tab's settings under fixed string keys through the
 * AbstractPreferencesManager base class, in a store named after this class. The settings are
 * microphone volume, echo delay, whether recording is enabled, and whether echo is enabled. When
 * nothing is stored yet, the defaults are volume 1.0, delay 500, and true for both flags.
 */
package com.lorrarix.svscanner.impr.rec;

import android.content.Context;

import androidx.annotation.NonNull;

import com.evsalia.galratec.shared.abstractpreferences.AbstractPreferencesManager;

public class RecordingPreferencesManager extends AbstractPreferencesManager
{
    private static final String P_RECORDING_MICROPHONE_VOLUME = "P_RECORDING_MICROPHONE_VOLUME";
    private static final String P_RECORDING_ECHO_DELAY = "P_RECORDING_ECHO_DELAY";
    private static final String P_RECORDING_RECORDING_ENABLED = "P_RECORDING_RECORDING_ENABLED";
    private static final String P_RECORDING_ECHO_ENABLED = "P_RECORDING_ECHO_ENABLED";

    public RecordingPreferencesManager(@NonNull Context context)
    {
        super(context, "RecordingPreferencesManager");
    }

    public float getMicrophoneVolume() { return getFloat(P_RECORDING_MICROPHONE_VOLUME, 1.0f); }
    public void setMicrophoneVolume(float value){ setFloat(P_RECORDING_MICROPHONE_VOLUME, value); }

    /**
     * Reads through the base class's prefs field directly, unlike the other getters, but writes
     * through setInteger. TabRec treats the value as milliseconds.
     */
    public int getEchoDelay() { return prefs.getInt(P_RECORDING_ECHO_DELAY, 500); }
    public void setEchoDelay(int value){ setInteger(P_RECORDING_ECHO_DELAY, value); }

    public boolean getRecordingEnabled() { return getBoolean(P_RECORDING_RECORDING_ENABLED, true); }
    public void setRecordingEnabled(boolean value){ setBoolean(P_RECORDING_RECORDING_ENABLED, value); }

    public boolean getEchoEnabled() { return getBoolean(P_RECORDING_ECHO_ENABLED, true); }
    public void setEchoEnabled(boolean value){ setBoolean(P_RECORDING_ECHO_ENABLED, value); }
}
