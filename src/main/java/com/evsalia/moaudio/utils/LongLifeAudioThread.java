/*
 * Process-wide holder for one AudioRetainThread. getAudioRetainThread creates and starts the
 * thread on first use with a source from the given AudioSessionManager, and later calls return the
 * same thread. deleteAudioThread asks it to stop and forgets it, so the next call creates a new
 * one. All methods lock on the class.
 */
package com.evsalia.moaudio.utils;

import android.util.Log;

import com.evsalia.moaudio.utils.sessiontools.AudioSessionManager;

public final class LongLifeAudioThread {

    private static final String TAG = LongLifeAudioThread.class.getSimpleName();

    public static AudioRetainThread athread = null;
    /**
     * The source handed to the most recently created thread; deleteAudioThread does not clear it.
     */
    public static AudioSource lastAS = null;

    public static synchronized AudioRetainThread getAudioRetainThread(AudioSessionManager audioSessionCreatorIfThreadNotExists) {

        if (athread == null) {
            Log.d(TAG, "creating new audio thread");
            athread = new AudioRetainThread(audioSessionCreatorIfThreadNotExists.createNewAudioSourceForSession());
            LongLifeAudioThread.lastAS = athread.getAudioSource();
            // The manager is told about the new source before the thread starts running.
            audioSessionCreatorIfThreadNotExists.onRestoreOrCreatedAudioSource(LongLifeAudioThread.lastAS);
            athread.start();
        }

        return athread;

    }

    public static synchronized void restoreOrCreateAudioSource(AudioSessionManager audioSessionManager) {

        // On the first call the manager is notified twice, once during creation and once here.
        audioSessionManager.onRestoreOrCreatedAudioSource(getAudioRetainThread(audioSessionManager).getAudioSource());

    }

    public static synchronized void deleteAudioThread() {
        if (athread != null) {
            try {
                // Waits at most one second for run to end. The reference is dropped even if the
                // thread is still finishing, and an interrupt during the wait is swallowed.
                if (athread.close()) athread.join(1000);
            } catch (Exception e) {}
        }
        athread = null;
    }

}
