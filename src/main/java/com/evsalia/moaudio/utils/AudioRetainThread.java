/*
 * A thread that runs a stop-flag loop. run clears the flag, calls beforeLoop, and repeats
 * handleLoop until close sets the flag. It then calls afterLoop, and stops and releases the audio
 * source, each in its own try so a failing stop does not skip release. Subclasses fill the three
 * hooks, which are synchronized on the thread object like close and isStopped.
 */
package com.evsalia.moaudio.utils;

import android.util.Log;

public class AudioRetainThread extends Thread {

    private static final String TAG = AudioRetainThread.class.getSimpleName();

    private final AudioSource audioSource;

    /**
     * Starts true, so close before run begins reports false; run resets it to false when it
     * starts.
     */
    private boolean stopped = true;

    public AudioRetainThread(AudioSource audioSource) {
        this.audioSource = audioSource;
    }

    public final AudioSource getAudioSource() { return audioSource; }

    @Override
    public void run() {

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);

        synchronized (this) { stopped = false; }

        beforeLoop();

        // isStopped takes the monitor on each pass, and handleLoop holds it as well, so close
        // waits until the current pass ends.
        while (!isStopped()) {
            handleLoop();
        }

        afterLoop();

        try {
            if (audioSource != null) audioSource.stop();
        } catch (Exception e) { e.printStackTrace(); }

        try {
            if (audioSource != null) audioSource.release();
        } catch (Exception e) { e.printStackTrace(); }

    }

    /**
     * Returns false if the thread is already stopped or run has not begun, and true when this call
     * requested the stop; it does not wait for run to finish.
     */
    public final synchronized boolean close() {

        boolean result = true;

        if (stopped) {
            Log.d(TAG, "cannot close, thread is stopped");
            result = false;
        } else {
            Log.d(TAG, "close");
            stopped = true;
        }

        return result;

    }

    public final synchronized boolean isStopped() { return stopped; }

    ///////////////////////////////////////////////////////////////////////////////////////

    protected synchronized void beforeLoop() {
        // NOP
    }

    protected synchronized void handleLoop() {
        // NOP
    }

    protected synchronized void afterLoop() {
        // NOP
    }

}
