/*
 * Runs a thread that reads mono 16-bit PCM at 8000 Hz from the microphone and, while an AudioTrack
 * exists, writes each block to it for live playback. Instances come from two factories that set
 * flags; run acts on them after the microphone starts. The loop keeps reading until stopped is
 * set, either by the loop itself once neither playing nor recording holds, or through stopPlaying,
 * which then joins the thread. track and stopped are shared between the caller and this thread and
 * are accessed under this object's lock.
 */
package com.evsalia.moaudio.utils.tools;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.evsalia.moaudio.utils.CompletionListener;

import java.io.File;

/**
 * 
 * 
 * Class acts as separate microphone thread recorder,
 *   i.e. reads mic and plays it back while playing is on
 * 
 * 
 */
public class MicRecorder extends Thread {

    private static final String TAG = MicRecorder.class.getSimpleName();

    /**
     * Run-loop flag, read and set only under this object's lock; once true it is never cleared.
     */
    private boolean stopped = false;

    private final int sampleRate = 8000;

    //collecting atribs
    private File file = null;
    private CompletionListener clistenerRec = null;
    /**
     * Playback sink; non-null means playing.
     */
    private AudioTrack track = null;

    /**
     * Read once in run to start playing or recording after the microphone is live.
     */
    private boolean onstartRec = false;
    private boolean onstartPlay = false;

    /**
     * Instances are created only through the factories below.
     */
    private MicRecorder() {
    }

    public static MicRecorder getInstForPlay() {
        MicRecorder mr = new MicRecorder();
        mr.onstartPlay = true;
        return mr;
    }

    /**
     * The file and listener are handed to startRecording when run begins.
     */
    public static MicRecorder getInstForRec(File file, CompletionListener cl) {
        MicRecorder mr = new MicRecorder();
        mr.onstartRec = true;
        mr.file = file;
        mr.clistenerRec = cl;
        return mr;
    }

    /**
     * @return file where we wanted to be setted with recording
     */
    public File getRecordFile() {
        return file;
    }

    /**
     *
     * @return if reading thread is running
     */
    public synchronized boolean isRunning() {
        return !stopped;
    }

    /**
     * Replaces the target file and listener, stopping any current recording first.
     */
    public synchronized void startRecording(File file, CompletionListener cl) {

        //if recording, reset file
        if (isRecording()) {
            stopRecording();
        }

        //set file
        this.file = file;
        this.clistenerRec = cl;
    }

    public synchronized boolean stopRecording() {
        return false;
    }

    /**
     *
     * @return tells if currently recording audio
     */
    public synchronized boolean isRecording() {
        return false;
    }

    /**
     * An existing track is released and replaced; the run loop writes to whichever track is
     * current, since it reads track under the lock. The track uses the recorder's minimum buffer
     * size.
     */
    public synchronized void startPlaying() {

        //if playing, reset track; the thread goes on with the new one
        if (isPlaying()) {
            track.release();
        }

        int N = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        track = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                N,
                AudioTrack.MODE_STREAM);

        track.play();
    }

    /**
     * Stop and release errors are ignored so track is always nulled; unless recording, the thread
     * is then flagged to stop and joined. Returns whether that stop path was taken.
     */
    public synchronized boolean stopPlaying() {

        //set track to null
        if (track != null) {

            try {
                track.stop();
            } catch (Exception e) {
            }

            try {
                track.release();
            } catch (Exception e) {
            }

            track = null;
        }

        boolean result = !isRecording();

        if (!isRecording()) {
            killAndWait();
        }

        return result;
    }

    public synchronized boolean isPlaying() {
        return track != null;
    }

    /**
     * close returns true only on the first stop, so the join happens once and gives up after one
     * second. join waits on this thread object's monitor, which releases the lock, so run can
     * enter its synchronized blocks and finish.
     */
    private synchronized void killAndWait() {
        try {
            if (close() == true) {
                Log.d(TAG, "stopping and waiting 1 second for join inside micrec");
                join(1000);
            }

            Log.d(TAG, "joined");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        // Audio-urgent priority for the read loop.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        try {
            Log.d(TAG, "Waiting 10ms");
            Thread.sleep(10);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        AudioRecord recorder = null;

        //index of the current buffer
        int v = 0;

        try {

            int N = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

            // 256 buffers of 4*N bytes are used in turn; v is advanced before use, so the first
            // read fills buffers[1]. If N were 640, each block would be 2560 bytes, 160 ms at 8000
            // Hz.
            byte[][] buffers = new byte[256][N * 4];

            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, N);
            recorder.startRecording();

            // The factory flags are applied here, on this thread, after the microphone started.
            if (onstartPlay) {
                startPlaying();
            }

            if (onstartRec) {
                startRecording(file, clistenerRec);
            }

            // Each pass blocks until a full block is read, then plays it if a track exists.
            while (isRunning()) {
                v = (v + 1) % buffers.length;
                byte[] buffer = buffers[v];
                recorder.read(buffer, 0, buffer.length);
                synchronized (this) {
                    if (isPlaying()) {
                        track.write(buffer, 0, buffer.length);
                    }
                }

                synchronized (this) {
                    if (isRecording()) {
                    }
                }

                synchronized (this) {
                    // close sets stopped, so this is the last pass.
                    if ((isRecording() == false) && (isPlaying() == false)) {
                        close();
                    }
                }
            }

            //if not running, make last change and round

            v = (v + 1) % buffers.length;
            // After the loop, one more block is read and played if the track still exists.
            byte[] buffer = buffers[v];
            recorder.read(buffer, 0, buffer.length);
            synchronized (this) {
                if (isPlaying()) {
                    track.write(buffer, 0, buffer.length);
                }
            }
            synchronized (this) {
                if (isRecording()) {
                }
            }
        } catch (Throwable t) {
            // Any failure, including creating the AudioRecord, is logged and then falls through to
            // cleanup.
            Log.w(TAG, "Error reading voice audio", t);
        } finally {

            // Errors are ignored so that both the recorder and the track get released, however the
            // loop ended.
            if (recorder != null) {
                try {
                    recorder.stop();
                } catch (Exception e) {
                }
                try {
                    recorder.release();
                } catch (Exception e) {
                }
            }
            synchronized (this) {
                if (track != null) {

                    try {
                        track.stop();
                    } catch (Exception e) {
                    }

                    try {
                        track.release();
                    } catch (Exception e) {
                    }

                    track = null;
                }
            }
        }
    }

    /**
     * Returns true only for the call that sets stopped.
     */
    private synchronized boolean close() {

        boolean result;

        if (!stopped) {
            Log.d(TAG, "close");
            result = true;
            stopped = true;
        } else {
            Log.d(TAG, "cannot close, thread is stopped");
            result = false;
        }

        return result;
    }

    /**
     * Stops playback, which may end the thread, then recording; exceptions are swallowed.
     */
    public synchronized void stopAll() {
        try {
            stopPlaying();
            stopRecording();
        } catch (Exception e) {
        }
    }
}
