/*
 * Streams generated noise to a mono 16-bit AudioTrack on its own thread. A
 * ShortsBufferFillerThread calls back into fillBuffer to fill its ring of sample buffers ahead of
 * time. Meanwhile run takes filled buffers and writes them to the track until close or an error,
 * then reports the outcome once through the CompletionListener. The noise kind is read from the
 * observable value on every buffer. In mixing mode the player switches at random between white and
 * brown for random spans of 0.5 to 5 seconds.
 */
package com.evsalia.moaudio.utils.tools;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.evsalia.moaudio.observablevalues.GettableObservableValue;
import com.evsalia.moaudio.utils.CompletionListener;

import java.util.Random;

public class NoisePlayer extends Thread implements ShortsBufferFillerThread.ShortsBufferFiller {
    private static final String TAG = NoisePlayer.class.getSimpleName();
    /**
     * Shifting a random long right by 34 leaves a signed 30-bit value, matching kPinkRandomBits,
     * so the sum of all rows plus one extra term stays far inside a long.
     */
    private static final int kPinkRandomShift = 34;

    /**
     * Holds the current random value of each pink row. Only the first seven slots are used,
     * because the index mask limits the trailing-zero count to 0..6.
     */
    private final long[] _pinkRows = new long[32];
    private static final int kPinkRandomBits = 30;
    private static final float maxIntInFloat = 1f * Integer.MAX_VALUE;

    /**
     * Full-scale factor shared by all three noise kinds.
     */
    private static final short maxShort = Short.MAX_VALUE - 1;

    private final Random rand = new Random();

    public static final int NOISE_TYPE_MIXING = -1;
    private static final int NOISE_TYPE_PINK = -99;
    public static final int NOISE_TYPE_BROWN = 1;
    public static final int NOISE_TYPE_WHITE = 0;
    private final Random randForType = new Random();
    /**
     * Kind played while the selection is mixing. nextType only yields 0 or 1, so mixing alternates
     * between white and brown.
     */
    private int currentNoiseType = NOISE_TYPE_WHITE;
    private long samplesCounter;
    private long samplesLimitForOneType;
    private final int sampleRate;

    /**
     * Starts true so that isRunning and close treat the player as not running until start is
     * called.
     */
    private boolean stopped = true;

    private CompletionListener clistener = null;

    /**
     * Volatile because fillBuffer reads it on the filler thread, while setVolume is called from
     * other threads.
     */
    private volatile float _volume = 1.0f;

    private int _pinkIndex;
    private final int _pinkIndexMask;
    private final float _pinkScalar;
    private long _pinkRunningSum;

    private final ShortsBufferFillerThread bufferThread;

    private final GettableObservableValue<Integer> noiseType;

    public NoisePlayer(GettableObservableValue<Integer> noiseType, int sampleRate) {
        super();
        this.sampleRate = sampleRate;
        final int numRows = 7;
        _pinkIndex = 0;
        // With seven rows the mask is 127, so the pink index wraps through 0..127.
        _pinkIndexMask = (1 << numRows) - 1;
        this.noiseType = noiseType;
        if(noiseType.getValue() == NOISE_TYPE_MIXING) {
            nextType();
        }

        long pmax = 0;
        _pinkScalar = 1.0f / pmax;
        for (int i = 0; i < numRows; i++) {
            _pinkRows[i] = 0;
        }
        _pinkRunningSum = 0;

        samplesCounter = 0;

        // The filler is created here but only started in run, after the track exists and one
        // buffer is prefilled.
        this.bufferThread = new ShortsBufferFillerThread(this, sampleRate);
    }

    private void nextType() {
        currentNoiseType = randForType.nextInt(2);
    }

    private void nextSamplesLimit() {
        final float minSec = 0.5f;
        final float maxSec = 5f;
        final float sec = minSec + randForType.nextFloat() * (maxSec - minSec);
        // Example: at 44100 Hz a nextFloat of 0.5 gives 2.75 s, so the limit is 121275 samples.
        samplesLimitForOneType = (long) (((float)sampleRate) * sec);
    }

    public void setCompletionListener(CompletionListener cl) {
        clistener = cl;
    }

    public synchronized boolean isRunning() {
        return !stopped;
    }

    @Override
    public synchronized void start() {
        // Cleared before the thread starts, so the first isRunning check in run already passes.
        stopped = false;
        super.start();
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

        Log.d(TAG, "Starting Noise Thread");
        AudioTrack track = null;
        boolean failed = false;
        try {
            int bufferSize = AudioTrack.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack(AudioManager.STREAM_MUSIC,
                    sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize,
                    AudioTrack.MODE_STREAM);


            // Prefilling before play gives the first getBuffer data to return. This happens before
            // the filler thread starts, so nothing else is filling at this point.
            if (bufferThread.hasAnyBufferToPrefill()) {
                bufferThread.prefillOneBuffer();
            }

            track.play();

            bufferThread.start();

            while (isRunning()) {
                // A null result means the ring is empty; the loop waits 25 ms and polls again
                // rather than writing silence.
                short[] buffer = bufferThread.getBuffer();
                if(buffer == null) {
                    Log.d(TAG, "buffer not ready");
                    try {
                        Thread.sleep(25);
                    } catch (Exception e) {

                    }
                    continue;
                }

                // In stream mode write blocks until the samples fit in the track, which paces this
                // loop at playback speed.
                track.write(buffer, 0, buffer.length);

            }

        } catch (Throwable x) {
            Log.w(TAG, "Error reading voice audio", x);
            failed = true;
        } finally {
            // The filler is stopped on every exit path, so its loop also ends after an exception.
            if(bufferThread != null) {
                try {bufferThread.close();} catch (Exception e) {}
            }
            //Close the Audio stream
            if (track != null) {
                try {track.stop();} catch (Exception e) {}
                try {track.release();} catch (Exception e) {}
            }
        }

        // Reports success unless an exception ended the loop. If sendCompletionResultIfNotEnded
        // already notified the listener, nothing is sent again.
        execl(!failed);
    }

    public synchronized void setVolume(float vol) {
        _volume = vol;
    }

    public synchronized float getVolume() {
        return _volume;
    }

    /**
     * Returns false if the player was never started or has already stopped. Otherwise it only sets
     * flags: run sees them at its next isRunning check and releases the track there.
     */
    public synchronized boolean close() {
        boolean result = true;
        if(stopped) {
            result = false;
            Log.d(TAG, "cannot close, thread is stopped");
        } else {
            Log.d(TAG, "close");
            stopped = true;
            if(bufferThread != null) {
                try {
                    bufferThread.close();
                } catch (Exception e) {}
            }
        }
        return result;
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

    @Override
    public final void fillBuffer(final short[] buffer, final int length) {
        // Volume is read once per buffer. Buffers already waiting in the ring, up to nine, keep
        // the old level.
        float volume = _volume;

        final int selectedType = noiseType.getValue();
        int realType;
        if(selectedType == NOISE_TYPE_MIXING) {
            realType = currentNoiseType;
        } else {
            realType = selectedType;
        }

        switch (realType) {
            case NOISE_TYPE_BROWN:
                // The brown accumulator restarts at zero for each buffer.
                double brown = 0;
                for (int pos = 0; pos < length; pos++) {
                    // Scales a random long into about -1..1.
                    double white = ((double)rand.nextLong()) * doubleForBrown;

                    brown += white;
                    // Leaks 1/32 of the sum on each sample so the running sum cannot drift without
                    // bound; for example 1.0 becomes 0.96875.
                    brown -= brown * 0.03125d;
                    double val = brown * 0.0625d;
                    val *= volume;
                    short sval = (short) (val * maxShort);
                    buffer[pos] = sval;
                }
                break;
            case NOISE_TYPE_PINK:
                for (int pos = 0; pos < length; pos++) {
                    // The index runs 1..127 and then wraps to 0.
                    _pinkIndex = (_pinkIndex + 1) & _pinkIndexMask;
                    // Zero is skipped because it has no set bit, so the trailing-zero loop would
                    // never end.
                    if (_pinkIndex != 0) {
                        int numZeros = 0;
                        int n = _pinkIndex;
                        // Counts trailing zeros to pick the row. For example, index 12 (binary
                        // 1100) gives 2, so row 2 is replaced; row k changes once every 2^(k+1)
                        // samples.
                        while ((n & 1) == 0) {
                            n = n >> 1;
                            numZeros++;
                        }
                        // The old row value is swapped out of the running sum, so the sum is
                        // updated without re-adding all rows.
                        _pinkRunningSum -= _pinkRows[numZeros];
                        long newRandom = (rand.nextLong() >> kPinkRandomShift);
                        _pinkRunningSum += newRandom;
                        _pinkRows[numZeros] = newRandom;
                    }
                    // A fresh term added on every sample, on top of the slower-changing rows.
                    long tempPinkRandom = (rand.nextLong() >> kPinkRandomShift);
                    final long sum = _pinkRunningSum + tempPinkRandom;
                    float val = sum * _pinkScalar;
                    val *= volume;
                    short sval = (short) (val * maxShort);
                    buffer[pos] = sval;
                }
                break;
            case NOISE_TYPE_WHITE:
            default:
                for (int i = 0; i < length; i++) {
                    // Samples span half scale at volume 1. Example: nextInt of Integer.MAX_VALUE /
                    // 2 gives rfl of about 0.25, which yields about 8191.
                    float rfl = (rand.nextInt() / maxIntInFloat) * (volume * 0.5f);
                    short val = (short) (maxShort * rfl);
                    buffer[i] = val;
                }
                break;
        }

        samplesCounter += length;

        // The switch is checked only after a whole buffer. Because the limit starts at zero, the
        // first mixed buffer immediately draws a new type and span.
        if(selectedType == NOISE_TYPE_MIXING && samplesCounter > samplesLimitForOneType) {
            samplesCounter = 0;
            nextSamplesLimit();
            nextType();
        }
    }

    /**
     * Maps a long onto about -1..1 for the brown input.
     */
    private static final double doubleForBrown = 1.0 / Long.MAX_VALUE;
}
