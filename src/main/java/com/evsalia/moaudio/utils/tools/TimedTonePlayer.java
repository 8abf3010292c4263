/*
 * Repeats one sine tone of fixed frequency and length on its own thread, writing each tone as one
 * block to a mono 16-bit AudioTrack at 8000 Hz. A new tone starts once the previous tone's length
 * plus msBetweenTones has passed. Playback ends on close, cancelAsync or an error, and the outcome
 * is reported once through the CompletionListener. The stop flags, the lock around track and the
 * completion path follow the same scheme as the random-tone player.
 */
package com.evsalia.moaudio.utils.tools;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.evsalia.moaudio.utils.CompletionListener;
import com.evsalia.moaudio.utils.svals.SVal;

public class TimedTonePlayer extends Thread {
    private static final String TAG = TimedTonePlayer.class.getSimpleName();

    private final int numSamplesPerTone;
    private final int sampleRate;

    private final float toneFreq;
    private final int toneDurationInMillis;

    private boolean stopped = true;
    private volatile boolean asyncCancel = false;

    private CompletionListener clistener = null;

    /**
     * Starts as a simple true value and has no setter in this class, so both checks in run read
     * this value.
     */
    private SVal<Boolean> shouldPlay = SVal.withSimpleValue(true);

    /**
     * Fixed at construction, unlike the random-tone player where it can be changed while playing.
     */
    private final int msBetweenTones;

    AudioTrack track = null;

    private volatile float _volume = 1.0f;

    public TimedTonePlayer(int hz, int toneDurationInMillis, final int msBetweenTones) {
        super();
        this.sampleRate = 8000;
        this.toneFreq = hz;
        this.msBetweenTones = msBetweenTones;
        this.toneDurationInMillis = toneDurationInMillis;
        // Example: 300 ms at 8000 Hz gives 2400 samples.
        this.numSamplesPerTone = (int) (sampleRate * toneDurationInMillis / 1000f);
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
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

        Log.d(TAG, "Starting Noise Thread");
        boolean failed = false;
        long lastStamp = 0;
        try {
            int bufferSize = AudioTrack.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);

            // One buffer holds exactly one tone and is reused for every repeat.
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
                        if (shouldPlay != null && !shouldPlay.getValue()) {
                            Log.d(TAG, "shouldn't play");
                            break;
                        }
                    }

                    // lastStamp marks when the last tone should end. With a 300 ms tone and a 200
                    // ms gap starting at t, the next tone starts after t+500. The initial 0 lets
                    // the first tone play at once.
                    if(System.currentTimeMillis() > (lastStamp + msBetweenTones)) {
                        lastStamp = System.currentTimeMillis() + toneDurationInMillis;
                    } else {
                        // Loops back so the stop flags and shouldPlay are checked again while
                        // waiting.
                        continue;
                    }
                }

                // Refilled on every pass because volume may have changed, even though the
                // frequency and phase never do.
                fillBuffer(buffer, buffer.length);

                {
                    synchronized (this) {
                        // Checked again after filling, so a change made during the fill stops the
                        // tone before it is written.
                        if (shouldPlay != null && !shouldPlay.getValue()) {
                            Log.d(TAG, "shouldn't play");
                            break;
                        }
                    }
                    // A cancel that arrives during the fill drops the partly filled buffer instead
                    // of writing it.
                    if(isRunning() && !asyncCancel) {
                        track.write(buffer, 0, buffer.length);
                    } else {
                        break;
                    }
                }
            }

            Log.d(TAG, "endloop @"+this.toneDurationInMillis);

        } catch (Throwable x) {
            Log.w(TAG, "Error reading voice audio", x);
            failed = true;
        } finally {
            //Close the Audio stream
            synchronized (this) {
                // Stopping and releasing are each guarded separately, so a failure in one still
                // lets the other run and track is always cleared.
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

    /**
     * Returns false if the player was never started or has already stopped. Otherwise it sets both
     * flags and mutes the track at once, since run may be blocked in write.
     */
    public synchronized boolean close() {
        boolean result = true;
        if(stopped) {
            result = false;
            Log.d(TAG, "cannot close, thread is stopped @" + toneDurationInMillis);
        } else {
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

    /**
     * Notifies the listener at most once by clearing it after the call.
     */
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
            // Example: 2000 Hz gives 4 samples per cycle, so i=1 yields sin(pi/2)=1 and a sample
            // of 32766 times volume.
            double fVal = Math.sin(piTimes2 * ((float)i) / (((float)sampleRate) / freq));
            buffer[i] = (short)(maxShortInFloat * fVal * volume);
            // Checking every 100 samples lets a cancel cut a long fill short.
            if(i%100 == 0 && asyncCancel) {
                return;
            }
        }
    }

    private static final float maxShortInFloat = 32766f;
}
