/*
 * Keeps one shared MicRecorder that serves both echo playback and recording to a WAV file.
 * Whichever mode starts first creates the instance, and the other mode then reuses it through
 * startPlaying or startRecording. Each stop clears the reference only when MicRecorder's own stop
 * call returns true. Starts and stops lock this object; the Async and NonSync getters read the
 * field without the lock. lastFile tracks the newest recording target.
 */
package com.evsalia.moaudio.utils.standard;

import com.evsalia.moaudio.utils.CompletionListener;
import com.evsalia.moaudio.utils.tools.MicRecorder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

final class DumbRecorder {
    private static final String TAG = DumbRecorder.class.getSimpleName();

    /**
     * Null while neither echo nor recording holds an instance; one field serves both modes, so a
     * stop in one mode must leave it for the other.
     */
    private MicRecorder recAndPlay = null;
    /**
     * File of the latest startRecording or setLastFile call; null until either happens.
     */
    private File lastFile = null;

    /**
     * Reuses a live recorder for echo when recording already created one, otherwise creates a
     * play-only instance.
     */
    public synchronized void startEcho() {
        if (recAndPlay == null) {
            recAndPlay = MicRecorder.getInstForPlay();
            recAndPlay.start();
        } else {
            recAndPlay.startPlaying();
        }
    }

    public synchronized void stopEcho() {
        // The instance is dropped only when stopPlaying reports that nothing else still uses it.
        if (recAndPlay != null && recAndPlay.stopPlaying()) {
            recAndPlay = null;
        }
    }

    public boolean isPlayingEchoAsync() {
        // False when no instance exists, whatever the last file was.
        return recAndPlay != null ? recAndPlay.isPlaying() : false;
    }

    public synchronized boolean startRecording(File directory, CompletionListener rl) {
        // Second resolution: two recordings started within the same second get the same file name,
        // e.g. record_2000_01_02_03_04_05.wav.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        String s = formatter.format(new Date());
        File file = new File(directory, "record_" + s + ".wav");
        // Set before recording starts, so playback availability reflects the new file even if
        // recording fails.
        lastFile = file;
        // forwards only the first completion to the caller's listener
        CompletionListener cl = new CompletionListener() {
            // Held in a field so execCl can null it after the first delivery.
            private CompletionListener innerCl = rl;

            // Synchronized so concurrent completions deliver the caller's listener at most once.
            private synchronized void execCl(boolean v) {
                if (innerCl != null) {
                    innerCl.onComplete(v);
                    innerCl = null;
                }
            }

            @Override
            public void onComplete(boolean result) {
                execCl(result);
            }
        };
        // A running echo instance is reused: the same MicRecorder begins writing to the file with
        // the wrapping listener instead of a second recorder being made.
        if (recAndPlay == null) {
            recAndPlay = MicRecorder.getInstForRec(file, cl);
            recAndPlay.start();
        } else {
            recAndPlay.startRecording(file, cl);
        }
        // Always true; failures arrive only through the listener.
        return true;
    }

    public synchronized void stopRecording() {
        // When stopRecording returns false the shared instance is kept for the other mode, as with
        // stopEcho.
        if (recAndPlay != null && recAndPlay.stopRecording()) {
            recAndPlay = null;
        }
    }

    /**
     * Waits for any start or stop in progress before reading.
     */
    public synchronized boolean isRecording() {
        return isRecordingNonSync();
    }

    /**
     * Unsynchronized read for polling from state getters.
     */
    public boolean isRecordingNonSync() {
        return recAndPlay != null ? recAndPlay.isRecording() : false;
    }


    public synchronized File getLastFile() {
        return lastFile;
    }

    /**
     * Not synchronized, unlike getLastFile.
     */
    public void setLastFile(File f) {
        lastFile = f;
    }


}
