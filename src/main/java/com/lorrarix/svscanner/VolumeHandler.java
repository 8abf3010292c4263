/*
 * Polls the WhisperAudio level meter about every 16 ms on the creating thread's Handler and pushes
 * each reading into a VolumeView. The loop starts in the constructor and reposts itself until
 * clear() sets the flag and removes the pending callback.
 */
package com.lorrarix.svscanner;

import android.os.Handler;

public class VolumeHandler {
    private final VolumeView volumeView;
    private final Handler handler;
    private boolean running = true;

    public VolumeHandler(final VolumeView volumeView) {
        this.volumeView = volumeView;
        // new Handler() binds to the calling thread's looper, so this must be built on a looper
        // thread, here the main thread from onResume.
        this.handler = new Handler();
        update();
    }

    public void clear() {
        running = false;
        handler.removeCallbacks(runnable);
    }

    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            update();
        }
    };


    private void update() {
        if (running) {
            updateView();
            handler.postDelayed(runnable, 16);
        }
    }

    private void updateView() {
        // get(null) never creates the singleton; until the singleton exists, the update is skipped
        // and the loop keeps running.
        final WhisperAudio whisperAudio = WhisperAudio.get(null);
        if (whisperAudio != null) {
            final float volume = whisperAudio.volumeMeter.get();
            if (this.volumeView != null) {
                this.volumeView.setVolume(volume);
            }
        }
    }
}
