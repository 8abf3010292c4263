/*
 * Plays one audio file at a time through a fresh MediaPlayer and reports the end once to a
 * CompletionListener: true when playback finishes or is stopped, false when setup fails. A
 * non-null mp marks a playback in progress, and start refuses while it is set. start, stop and
 * execCl all lock the instance; the listener is cleared after its call, so each start reports at
 * most once.
 */
package com.evsalia.moaudio.utils.standard;

import android.media.MediaPlayer;
import android.util.Log;

import com.evsalia.moaudio.utils.CompletionListener;
import com.evsalia.moaudio.utils.SafeMediaPlayerUtil;

import java.io.File;

final class DumbSvPlaybackPlayer {
    private static final String TAG = DumbSvPlaybackPlayer.class.getSimpleName();

    /**
     * Non-null from setup until stop or a failed setup releases it.
     */
    private MediaPlayer mp = null;
    /**
     * Listener of the current playback; set by start and cleared by execCl.
     */
    private CompletionListener cl = null;

    /**
     * Does nothing and returns false while a player already exists; the earlier listener stays in
     * place.
     */
    public synchronized boolean start(File f, CompletionListener rl) {
        boolean started = false;
        if (mp == null) {
            Log.d(TAG, "starting play for: " + f.getAbsolutePath());

            cl = rl;
            // A new player per start; it is released on stop or failure and never reused.
            mp = new MediaPlayer();
            try {
                mp.reset();
                mp.setDataSource(f.getAbsolutePath());
                mp.setLooping(false);
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // stop() itself calls execCl(true), so the following call finds the
                        // listener cleared and does nothing.
                        stop();
                        execCl(true);
                    }
                });
                mp.setVolume(1.0f, 1.0f);

                // prepare is synchronous, so start blocks its caller, holding the lock, until the
                // player is ready.
                mp.prepare();
                SafeMediaPlayerUtil.start(mp);
                started = true;
            } catch (Exception e) {
                Log.e("_DumbSvPlaybackPlayer", "Unable to play audio queue do to exception: " + e.getMessage(), e);
                // On failure the player is released and cleared before the listener hears false,
                // so a retry from the listener can start anew.
                SafeMediaPlayerUtil.release(mp);
                mp = null;
                execCl(false);
            }
        }
        return started;
    }

    /**
     * Calls the listener with true even for a manual stop, and only when a player was active.
     */
    public synchronized void stop() {
        if (mp != null) {
            SafeMediaPlayerUtil.stop(mp);
            SafeMediaPlayerUtil.release(mp);
            mp = null;
        } else return;
        execCl(true);
    }

    public boolean isPlayingAsync() {
        // Reads mp without the lock; false when no player exists.
        return mp != null ? mp.isPlaying() : false;
    }

    private synchronized void execCl(boolean v) {
        if (cl != null) {
            cl.onComplete(v);
            cl = null;
        }
    }
}
