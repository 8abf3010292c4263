/*
 * Wraps a single MediaPlayer that is recreated on each start, from either a file path or a raw
 * resource, after any previous player is released. Both start paths share playMP, which sets
 * looping and volume, lets an optional listener adjust the player, prepares synchronously and
 * starts it. Failures are logged and reported as a false return. Every public method except the
 * constructor locks on this object, so the player field is not swapped in the middle of a call.
 */
package com.evsalia.moaudio.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public final class DumbMediaPlayer {

    private static final String TAG = DumbMediaPlayer.class.getSimpleName();

    private final Context ctx;

    private MediaPlayer mp = null;

    public DumbMediaPlayer(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Returns true only when playback started; a null file throws inside the try and yields false.
     */
    public synchronized boolean start(File file, float vol, boolean looping, OnPrepareListener opl) {

        boolean result = false;

        try {

            if (mp != null) release();

            mp = new MediaPlayer();
            mp.setDataSource(file.getAbsolutePath());

            result = playMP(vol, looping, opl);

        } catch (Throwable e) {
            Log.e(TAG, "Unable to play audio queue due to exception: " + e.getMessage(), e);
        }

        return result;

    }

    public synchronized boolean start(int resId, float vol, boolean looping, OnPrepareListener opl) {

        // Opened outside the try, so an unknown resource id throws to the caller instead of
        // returning false. Once opened, the descriptor is closed in finally whether or not
        // playback starts.
        AssetFileDescriptor afd = ctx.getResources().openRawResourceFd(resId);

        boolean result = false;
        try {

            if (mp != null) release();

            mp = new MediaPlayer();

            // The offset and declared length limit playback to the resource's slice of the
            // descriptor.
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());

            result = playMP(vol, looping, opl);

        } catch (Throwable e) {
            Log.e(TAG, "Unable to play audio queue due to exception: "+e.getMessage(), e);
        } finally {
            try { afd.close(); } catch (Exception e2) {}
        }

        return result;

    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    private boolean playMP(float vol, boolean looping, OnPrepareListener opl) throws IllegalStateException, IOException {

        mp.setLooping(looping);
        mp.setVolume(vol, vol);

        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
            }

        });

        // Called before prepare, while the player can still be configured.
        if (opl != null) opl.beforePrepared(mp);

        mp.prepare();
        // False if the player was already playing or start threw.
        return SafeMediaPlayerUtil.start(mp);

    }

    public synchronized void stop() {
        SafeMediaPlayerUtil.stop(mp);
    }

    /**
     * The util accepts a null player; clearing the field means a later start does not release the
     * same player twice.
     */
    public synchronized void release() {
        SafeMediaPlayerUtil.release(mp);
        mp = null;
    }

    /**
     * Affects only the current player; it is ignored when nothing was started or the call fails.
     */
    public synchronized void setVolume(float vol) {
        try {
            if (mp != null) mp.setVolume(vol, vol);
        } catch (Exception e) {}
    }

    public interface OnPrepareListener {
        void beforePrepared(MediaPlayer mp);
    }

}
