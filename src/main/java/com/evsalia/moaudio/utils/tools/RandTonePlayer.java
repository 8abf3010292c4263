/*
 * Plays a series of sine tones at random frequencies on its own thread. Each tone is written as
 * one block to a mono 16-bit AudioTrack at 8000 Hz. Each tone lasts toneDurationInSeconds, and a
 * new frequency in [minHz, maxHz) is drawn after every write. The next tone waits until the
 * previous tone's length plus msBetweenTones has passed. Playback ends on close, cancelAsync, an
 * error, or when the optional shouldPlay value reads false, and the outcome is reported once
 * through the CompletionListener.
 */
package com.evsalia.moaudio.utils.tools;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.evsalia.moaudio.utils.CompletionListener;
import com.evsalia.moaudio.utils.svals.SVal;

import java.util.Random;

public class RandTonePlayer extends Thread{
    private static final String TAG = RandTonePlayer.class.getSimpleName();

    private final int numSamplesPerTone;
    private final int sampleRate;

    private final int minHz, maxHz;
    private final Random rand = new Random();
    private final float toneDurationInSeconds;

    private boolean stopped = true;
    /**
     * Separate from stopped and set without the lock by cancelAsync. It is read in the loop and
     * every 100 samples while filling.
     */
    private volatile boolean asyncCancel = false;

    private CompletionListener clistener = null;

    private SVal<Boolean> shouldPlay = null;

    /**
     * Shared with close. Both close and the cleanup in run touch it under the object lock, and
     * cleanup nulls it, so close does not mute a released track.
     */
    AudioTrack track = null;

    private volatile float _volume = 1.0f;

    /**
     * Read on each loop pass, so a new gap applies from the next tone.
     */
    private volatile int msBetweenTones = 100;

    private float toneFreq;

    public RandTonePlayer(int minHz, int maxHz, final float toneDurationInSeconds) {
        super();
        this.sampleRate = 8000;
        // Random.nextInt needs a positive bound, so maxHz must exceed minHz. For example, 400 and
        // 800 give 400..799 Hz.
        this.toneFreq = rand.nextInt(maxHz - minHz) + minHz;
        this.minHz = minHz;
        this.maxHz = maxHz;
        this.toneDurationInSeconds = toneDurationInSeconds;
        // Example: 0.25 s at 8000 Hz gives 2000 samples, one buffer per tone.
        this.numSamplesPerTone = (int) (sampleRate * toneDurationInSeconds);
    }

    public synchronized void setAnchorStateShouldPlay(SVal<Boolean> shouldPlay) {
        this.shouldPlay = shouldPlay;
    }

    public void setCompletionListener(CompletionListener cl) {
        clistener = cl;
    }

    public synchronized boolean isRunning() {
        return !stopped;
    }

    @Override
    public synchronized void start() {
        stopped = false;
        super.start();
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);

        Log.d(TAG, "Starting Noise Thread");
        boolean failed = false;
        long lastStamp = 0;
        final int tonemilis = (int)(toneDurationInSeconds*1000F);
        try {
            int bufferSize = AudioTrack.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);

            short[] buffer = new short[numSamplesPerTone];
            track = new AudioTrack(AudioManager.STREAM_MUSIC,
                    sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize,
                    AudioTrack.MODE_STREAM);

            track.play();

            while (isRunning() && !asyncCancel) {
                {
                    synchronized (this) {
                        // A null shouldPlay means no gating. A false value ends the whole thread
                        // rather than pausing it.
                        if (shouldPlay != null && !shouldPlay.getValue()) {
                            Log.d(TAG, "shouldn't play");
                            break;
                        }
                    }

                    // lastStamp marks when the last tone should end. With a 250 ms tone and a 100
                    // ms gap starting at t, the next tone starts after t+350. lastStamp starts at
                    // 0, so the first tone plays at once.
                    if(System.currentTimeMillis() > (lastStamp + msBetweenTones)) {
                        lastStamp = System.currentTimeMillis() + tonemilis;
                    } else {
                        // Loops back so the stop flags and shouldPlay are checked again while
                        // waiting.
                        continue;
                    }
                }

                fillBuffer(buffer, buffer.length);

                {
                    synchronized (this) {
                        // Checked again because filling can take time, so a change made meanwhile
                        // stops the tone before it is written.
                        if (shouldPlay != null && !shouldPlay.getValue()) {
                            Log.d(TAG, "shouldn't play");
                            break;
                        }
                    }
                    // If a cancel arrives during the fill, the partly filled buffer is dropped
                    // instead of written.
                    if(isRunning() && !asyncCancel) {
                        track.write(buffer, 0, buffer.length);
                        // The frequency for the next tone is drawn only after a write succeeds.
                        toneFreq = rand.nextInt(maxHz - minHz) + minHz;
                    } else {
                        break;
                    }
                }
            }

            Log.d(TAG, "endloop @"+this.toneDurationInSeconds);

        } catch (Throwable x) {
            Log.w(TAG, "Error reading voice audio", x);
            failed = true;
        } finally {
            //Close the Audio stream
            synchronized (this) {
                if (track != null) {
                    try {track.stop();} catch (Exception e) {}
                    try {track.release();} catch (Exception e) {}
                    track = null;
                }
            }
        }

        execl(!failed);
    }

    public synchronized void setVolume(float vol) {
        _volume = vol;
    }

    public synchronized float getVolume() {
        return _volume;
    }


    public synchronized void setTimeBetweenTones(int msBetweenTones) {
        this.msBetweenTones = msBetweenTones;
    }

    public synchronized int getTimeBetweenTones() {
        return msBetweenTones;
    }

    /**
     * Besides setting the flags, close mutes the track right away, since run may be blocked in
     * write for the rest of a tone.
     */
    public synchronized boolean close() {
        boolean result = true;
        if(stopped) {
            result = false;
            Log.d(TAG, "cannot close, thread is stopped @" + toneDurationInSeconds);
        } else {
            Log.d(TAG, "close @"+this.toneDurationInSeconds);
            asyncCancel = true;
            stopped = true;
            try {
                if (track != null)
                    track.setStereoVolume(0f, 0f);
            } catch (Exception e) {}
        }
        return result;
    }

    /**
     * Only ends the loop; stopped is set later by execl when run finishes.
     */
    public void cancelAsync() {
        asyncCancel = true;
    }

    public synchronized void sendCompletionResultIfNotEnded(boolean v) {
        execl(v);
    }

    private synchronized void execl(boolean v) {
        stopped = true;
        if (clistener != null) {
            clistener.onComplete(v);
            clistener = null;
        }
    }

    private static final float piTimes2 = (float)Math.PI*2;

    private final void fillBuffer(final short[] buffer, final int length) {
        float volume = _volume;
        float freq = toneFreq;

        for (int i = 0; i < length; i++) {
            // Phase restarts at zero for each tone. Example: freq 2000 gives 4 samples per cycle,
            // so i=1 yields sin(pi/2)=1 and a sample of 32766 times volume.
            double fVal = Math.sin(piTimes2 * ((float)i) / (((float)sampleRate) / freq));
            buffer[i] = (short)(maxShortInFloat * fVal * volume);
            // Checking every 100 samples lets a cancel cut a long fill short.
            if(i%100 == 0 && asyncCancel) {
                return;
            }
        }
    }

    /**
     * One below Short.MAX_VALUE, so a full-volume peak fits in a short.
     */
    private static final float maxShortInFloat = 32766f;
}
