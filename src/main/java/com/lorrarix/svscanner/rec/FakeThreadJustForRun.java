/*
 * Records mono 16-bit PCM from the microphone on whatever thread calls run. Each buffer goes to an
 * OptionalRecorder, which writes it to the file held in the SynchronizedFile, and a scaled RMS
 * level goes to the volume meter. The loop keeps going until close sets the stopped flag from
 * another thread; both sides guard the flag with this object's monitor. After the loop, one more
 * buffer is read. Then the file writer is cleared, the microphone is stopped and released, and
 * endedRunning marks the object stopped, so a later close returns false.
 */
package com.lorrarix.svscanner.rec;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.evsalia.moaudio.AudioException;

public class FakeThreadJustForRun {
    private final static String TAG = FakeThreadJustForRun.class.getSimpleName();
    public FakeThreadJustForRun(SynchronizedFile synchronizedFile, SynchronizedVolumeMeter volumeMeter, int sampleRate){
        this.sampleRate = sampleRate;
        this.synchronizedFile = synchronizedFile;
        this.volumeMeter = volumeMeter;
    }
    private final int sampleRate;
    private final SynchronizedFile synchronizedFile;
    private final SynchronizedVolumeMeter volumeMeter;

    private boolean stopped = false;
    public synchronized boolean isRunning(){
        return !stopped;
    }

    public void run(){
        // Raises the priority of the calling thread itself, whichever thread runs this.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        try {
            Log.d(TAG, "Waiting 1ms");
            Thread.sleep(1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        AudioRecord recorder = null;
        OptionalRecorder optionalRecorder = null;
        try {
            // Minimum size in bytes for this rate and format. The platform returns a negative
            // error code when the settings are not supported.
            final int bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            optionalRecorder = new OptionalRecorder(synchronizedFile, sampleRate, bufferSize);

            if (bufferSize < 0) throw new AudioException("Cannot set up audio buffer.");
            // Eight buffers are used in rotation, so a buffer passed to onBuffer is overwritten
            // only after seven more reads. The counter is incremented before use, so the indices
            // go 1, 2, …, 7, 0, 1.
            byte bufferArrays[][] = new byte[8][bufferSize];
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            recorder.startRecording();
            int bufferCounter = 0;
            while (isRunning() ) {
                bufferCounter = (bufferCounter + 1) % bufferArrays.length;
                byte buffer[] = bufferArrays[bufferCounter];
                read(recorder, buffer, 0, buffer.length);
                // write recorded
                optionalRecorder.onBuffer(buffer);
            }

            // do last read
            bufferCounter = (bufferCounter + 1) % bufferArrays.length;
            byte buffer[] = bufferArrays[bufferCounter];
            // Reads and passes on one more buffer after close, taking the next buffer in the
            // rotation.
            read(recorder, buffer, 0, buffer.length);
            // write recorded
            optionalRecorder.onBuffer(buffer);
        } catch (Throwable t) {
            // Any error is only logged, and the cleanup in finally still runs.
            Log.w(TAG, "Error while recording.", t);
        } finally {
            try {
                if (null!=optionalRecorder) {
                    // A failing clear must not keep the microphone from being released below.
                    try {
                        optionalRecorder.clear();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
                if (null != recorder) {
                    // Stop and release each have their own try, so a failing stop still lets
                    // release run.
                    try {
                        recorder.stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        recorder.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }catch (Throwable t){
                t.printStackTrace();
            }
        }
        // Marks the object stopped even when the loop ended through an error, so isRunning turns
        // false.
        endedRunning();
    }

    /// Reads from recorder into buffer, updates the volume meter with the RMS level and returns the number of bytes read.
    private int read( AudioRecord recorder, byte[] buffer, int offset, int writeSize){
        int n = recorder.read(buffer, offset, writeSize);
        double sum = 0.0f;
        for (int i=0;i<n;i+=2){
            // Builds a signed little-endian sample from two bytes. For example, bytes 0x18 and
            // 0xFC give 0xFC18, which as a short is -1000.
            short v = (short)((0xFF&buffer[i]) + ((0xFF&buffer[i+1]) << 8));
            sum += ((double)v) * v;
        }
        // n counts bytes, and each sample is two bytes.
        int samplesRead = n/2;
        // Skips the update when nothing was read, or when n is a negative error code, which avoids
        // dividing by zero.
        if (samplesRead>0) {
            double sum2 = sum/((double)samplesRead);
            float r = (float)Math.sqrt(sum2);// rms

            // An RMS of 4000 maps to 1.0, and a steady ±2000 signal gives 0.5. Loud input can pass
            // values above 1, up to about 8.19 for full scale.
            final float MAX_EXPECTED = 4000.0f;
            r /= MAX_EXPECTED;
            volumeMeter.set(r);

        }
        return n;
    }

    /**
     * Returns true only for the call that flips the flag. It returns false if an earlier close or
     * the end of run already set it.
     */
    public synchronized boolean close(){
        if (stopped){
            Log.d(TAG, "cannot close, thread is stopped");
            return false;
        }else {
            Log.d(TAG, "close");
            stopped = true;
            return true;
        }
    }

    private synchronized void endedRunning(){
        stopped = true;
    }
}
