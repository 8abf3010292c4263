/*
 * Generates a continuous sine tone on its own thread and streams it to an AudioTrack at 8000
 * samples per second. A ShortsBufferFillerThread calls fillBuffer to compute the samples, and run
 * takes ready buffers from it and writes them to the track until close or execl clears the running
 * flag. Volume is read from a volatile field once per buffer, so setVolume takes effect from the
 * next filled buffer. When playback ends, normally or by error, the buffer thread and track are
 * released and the completion listener is told once.
 */
package com.evsalia.moaudio.utils.tools;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.evsalia.moaudio.utils.CompletionListener;

/**
 * Plays a tone and provides volume control
 */
public class TonePlayer extends Thread implements ShortsBufferFillerThread.ShortsBufferFiller {

    private final static String TAG = TonePlayer.class.getSimpleName();

    private final float toneFreq;
    private final int sampleRate;

    /**
     * Starts true, so isRunning and close report the player as not running until start clears it.
     */
    private boolean stopped = true;
    private CompletionListener clistener = null;

    private volatile float _volume = 1.0f;

    private final ShortsBufferFillerThread bufferThread;

    private static final double piTimes2 = Math.PI * 2.0;
    private static final float maxShortInFloat = 32766.0f;
    private int idxPi = 0;

    public TonePlayer(float _toneFreq) {
        sampleRate = 8000;
        toneFreq = _toneFreq;

        bufferThread = new ShortsBufferFillerThread(this, sampleRate);
    }

    public void setCompletionListener(CompletionListener listener) {
        clistener = listener;
    }

    public synchronized boolean isRunning() {
        return !stopped;
    }

    @Override
    public synchronized void start() {
        // Cleared before the thread starts so that run's loop sees itself running on its first
        // check.
        stopped = false;
        super.start();
    }

    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

        Log.d(TAG, "Starting Noise Thread");

        AudioTrack audioTrack = null;

        boolean failed = false;
        try {
            int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);

            // Filling one buffer on this thread, before play and before the filler thread starts,
            // gives the loop data to write on its first pass.
            if (bufferThread.hasAnyBufferToPrefill()) {
                // prefill buffer
                bufferThread.prefillOneBuffer();
            }

            audioTrack.play();
            bufferThread.start();

            while (isRunning()) {
                short[] buffer = bufferThread.getBuffer();
                if (buffer == null) {
                    // no data ready yet, wait and try again
                    Log.d(TAG, "buffer not ready");
                    try {
                        // Waits 25 ms when the filler has nothing ready instead of calling
                        // getBuffer in a tight loop.
                        Thread.sleep(25);
                    } catch (Exception e) {
                    }
                } else {
                    // In MODE_STREAM this write blocks until the track has accepted the samples,
                    // which paces the loop to playback speed.
                    audioTrack.write(buffer, 0, buffer.length);
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "Error reading voice audio", t);
            failed = true;
        } finally {
            if (bufferThread != null) {
                try {
                    bufferThread.close();
                } catch (Exception ex) {
                }
            }

            // close audioTrack
            if (audioTrack != null) {
                try {
                    audioTrack.stop();
                } catch (Exception ex) {
                }
                try {
                    audioTrack.release();
                } catch (Exception ex) {
                }
            }

            // Reports success only if no Throwable was caught; if the listener was already
            // notified, this only marks the player stopped.
            execl(!failed);
        }
    }

    public synchronized void setVolume(float vol) {
        _volume = vol;
    }

    public synchronized float getVolume() {
        return _volume;
    }

    /**
     * Returns false if the player was never started or has already stopped. Otherwise it clears
     * the running flag so run leaves its loop after the current write and does its own cleanup.
     */
    public synchronized boolean close() {
        if (stopped) {
            Log.d(TAG, "cannot close, thread is stopped");
            return false;
        } else {
            Log.d(TAG, "close");
            stopped = true;

            if (bufferThread != null) {
                try {
                    bufferThread.close();
                } catch (Exception ex) {
                }
            }

            return true;
        }
    }

    public synchronized void sendCompletionResultIfNotEnded(boolean bSuccess) {
        execl(bSuccess);
    }

    /**
     * The listener is dropped after its first call, so whichever of run's cleanup or
     * sendCompletionResultIfNotEnded comes first decides the reported result.
     */
    private synchronized void execl(boolean bSuccess) {
        stopped = true;
        if (clistener != null) {
            clistener.onComplete(bSuccess);
            clistener = null;
        }
    }

    @Override
    public final void fillBuffer(short[] buffer, int bufferSize) {
        // Volume and phase are copied to locals once, so a volume change during a fill cannot
        // split one buffer between two levels.
        float localVolume = _volume;
        int lidxPi = idxPi;
        for (int i=0; i<bufferSize; ++i) {

            // One period spans sampleRate / toneFreq samples; at 1000 Hz that is 8, so index 2
            // gives sin(pi/2) = 1 and, at volume 1.0, a sample of 32766.
            double dsample = Math.sin(piTimes2 * lidxPi / (sampleRate / toneFreq));
            double dvolumeAdjusted = dsample * localVolume;

            buffer[i] = (short)((dvolumeAdjusted * maxShortInFloat));
            ++lidxPi;

            // When the int index overflows to a negative value it restarts at 0, putting the phase
            // back at the start of a cycle.
            if (lidxPi < 0) {
                // wrap on overflow
                lidxPi = 0;
            }
        }
        // Storing the index keeps the wave continuous from one buffer to the next.
        idxPi = lidxPi;
    }
}
