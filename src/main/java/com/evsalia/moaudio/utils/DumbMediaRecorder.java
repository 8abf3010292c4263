/*
 * Records microphone audio to a file as 3GPP with AMR narrowband, using one MediaRecorder that is
 * recreated on each start after any previous one is released. Errors from setup, or raised later
 * through the recorder's error callback, go to the optional AudioExceptionsListener wrapped in an
 * AudioException. An optional per-start OnErrorListener sees runtime errors first. start, stop and
 * release lock on this object, but the listener field is set without the lock.
 */
package com.evsalia.moaudio.utils;

import android.media.MediaRecorder;
import android.util.Log;

import com.evsalia.moaudio.AudioException;
import com.evsalia.moaudio.AudioExceptionsListener;

import java.io.File;

public final class DumbMediaRecorder {

    private static final String TAG = DumbMediaRecorder.class.getSimpleName();

    private MediaRecorder mrec = null;

    /**
     * Written without the lock, so every use reads it once into a local.
     */
    private AudioExceptionsListener audioExceptionsListener;

    public synchronized boolean start(File file) {
        return start(file, null);
    }

    public synchronized boolean start(final File file, final MediaRecorder.OnErrorListener oel) {

        // Turns false when any step, the start itself included, throws.
        boolean result = true;

        try {

            if (mrec != null) release();

            mrec = new MediaRecorder();

            mrec.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    AudioExceptionsListener ael = audioExceptionsListener; // store to local var for possible parallel nullification
                    // The caller's listener runs before the exception listener, and both get the
                    // raw what and extra codes.
                    if (oel != null) oel.onError(mr, what, extra);
                    if (ael != null) ael.onAudioException(
                            new AudioException(
                                    "Error while recording.",
                                    new Exception("MediaRecorder#onError" +
                                            String.format("( what: %d extra: %d )", what, extra)
                                    )
                            )
                    );
                }
            });

            // Source, format and encoder are set in this order, before setOutputFile and prepare,
            // as MediaRecorder's state machine requires.
            mrec.setAudioSource(MediaRecorder.AudioSource.MIC);
            mrec.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mrec.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

            mrec.setOutputFile(file.getAbsolutePath());

            mrec.prepare();
            // A failing start is rethrown by the util, so it reaches the catch below and the
            // method returns false.
            SafeMediaRecorderUtil.start(mrec);


        } catch (Exception e) {
            // After a failure the recorder stays in the field; the next start or release disposes
            // of it.
            AudioExceptionsListener ael = audioExceptionsListener;
            Log.e(TAG, "Unable to play audio queue due to exception: "+e.getMessage(), e);
            if (ael != null) ael.onAudioException(new AudioException("Error while recording.", e));
            result = false;
        }

        return result;

    }

    public synchronized void stop() {
        SafeMediaRecorderUtil.stop(mrec);
    }

    public synchronized void release() {
        SafeMediaRecorderUtil.release(mrec);
        mrec = null;
    }

    public void setAudioExceptionsListener(AudioExceptionsListener audioExceptionsListener) {
        this.audioExceptionsListener = audioExceptionsListener;
    }

}
