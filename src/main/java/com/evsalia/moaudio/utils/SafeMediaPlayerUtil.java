/*
 * Null-tolerant wrappers for MediaPlayer start, stop and release. A null player is only logged,
 * and any exception is printed instead of thrown, so callers can invoke them in any player state.
 */
package com.evsalia.moaudio.utils;

import android.media.MediaPlayer;
import android.util.Log;

/**
 * This class will help you handle MediaPlayer in safe way.
 */
public final class SafeMediaPlayerUtil {

    public static final String TAG = SafeMediaPlayerUtil.class.getSimpleName();

    public static boolean start(MediaPlayer mp) {

        // True only when this call started playback; false for a null player, a player already
        // playing, or a start that threw.
        boolean started = false;

        if (mp == null) {
            Log.d(TAG, "mp is null in start");
        } else {
            try {
                if (!mp.isPlaying()) {
                    mp.start();
                    started = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return started;

    }

    public static void stop(MediaPlayer mp) {

        if (mp == null) {
            Log.d(TAG, "mp is null in stop");
        } else {
            try {
                if (mp.isPlaying()) mp.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public static void release(MediaPlayer mp) {

        if (mp == null) {
            Log.d(TAG, "mp is null in release");
        } else {
            // Stops first so this path never releases a player that is still playing; release is
            // attempted even if that stop failed.
            stop(mp);
            try {
                mp.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}
