/*
 * Stores the three reverb settings as integers under fixed keys, through the getInteger and
 * setInteger of AbstractPreferencesManager, and falls back to the Reverb defaults for keys not yet
 * written. Getter and setter pairs are independent, so each setting can be saved or read alone.
 */
package com.lorrarix.svscanner.reverb;

import android.content.Context;

import androidx.annotation.NonNull;

import com.evsalia.galratec.shared.abstractpreferences.AbstractPreferencesManager;

/**
 * The key strings below and the store name are what is saved on disk. Renaming any of them loses
 * values that were saved earlier.
 */
public class ReverbPreferencesManager extends AbstractPreferencesManager
{
    private static final String P_REVERB_DECAY_TIME = "P_REVERB_DECAY_TIME";
    private static final String P_REVERB_ROOM_LEVEL = "P_REVERB_ROOM_LEVEL";
    private static final String P_REVERB_REVERB_LEVEL = "P_REVERB_REVERB_LEVEL";

    public ReverbPreferencesManager(@NonNull Context context)
    {
        super(context, "ReverbPreferencesManager");
    }

    /**
     * Defaults when nothing has been stored yet are the reverb's own.
     */
    public int getDecayTime() { return getInteger(P_REVERB_DECAY_TIME, Reverb.DEFAULT_DECAY_TIME); }
    public void setDecayTime(int value){ setInteger(P_REVERB_DECAY_TIME, value); }

    /**
     * Levels are kept as plain int millibels; Reverb narrows them to short only when applying.
     */
    public int getRoomLevel() { return getInteger(P_REVERB_ROOM_LEVEL, Reverb.DEFAULT_ROOM_LEVEL); }
    public void setRoomLevel(int value){ setInteger(P_REVERB_ROOM_LEVEL, value); }

    public int getReverbLevel() { return getInteger(P_REVERB_REVERB_LEVEL, Reverb.DEFAULT_REVERB_LEVEL); }
    public void setReverbLevel(int value){ setInteger(P_REVERB_REVERB_LEVEL, value); }
}
