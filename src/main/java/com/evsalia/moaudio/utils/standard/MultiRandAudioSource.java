/*
 * Plays randomly chosen resource ids through one DumbMediaPlayer built from a Context, with a
 * delay before each clip, until stopped. startAudio sets running and schedules a one-shot Timer
 * task, which picks an id and starts it. opl attaches ocl before preparation, so each completion
 * schedules the next task. Volume is the inner volume combined with an optional parent volume, and
 * it is pushed to the player on every change.
 */
package com.evsalia.moaudio.utils.standard;

import android.content.Context;
import android.media.MediaPlayer;

import com.evsalia.moaudio.utils.DumbMediaPlayer;
import com.evsalia.moaudio.utils.SValAudioSource;
import com.evsalia.moaudio.utils.svals.SVal;
import com.evsalia.moaudio.utils.svals.SValBlender;
import com.evsalia.moaudio.utils.svals.SValDependingSVal;
import com.evsalia.moaudio.utils.svals.SimpleSVal;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MultiRandAudioSource extends SValAudioSource {

    private static final Random rand = new Random();
    private final DumbMediaPlayer mp;
    private final int[] resIds;
    /**
     * Index of the previous pick, used to avoid playing the same id twice in a row. It starts at 0
     * and is not reset by startAudio, so index 0 is never the first pick.
     */
    private int lastPlayedId = 0;
    private boolean running = false;
    /**
     * Delay in milliseconds before each clip; defaults to 1.
     */
    private final SVal<Integer> timeBetweenSounds = new SimpleSVal<Integer>(1);

    private final SVal<Float> innerVolume;
    private final SVal<Float> resultVolume;

    private final MediaPlayer.OnCompletionListener ocl = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            playNextRand();
        }
    };

    private final DumbMediaPlayer.OnPrepareListener opl = new DumbMediaPlayer.OnPrepareListener() {
        @Override
        public void beforePrepared(MediaPlayer mp) {
            mp.setOnCompletionListener(ocl);
        }
    };

    public MultiRandAudioSource(Context ctx, int[] resIdsArg, SVal<Float> parentVolumeSVal) {
        innerVolume = SVal.withSimpleValue(1f);
        mp = new DumbMediaPlayer(ctx);
        this.resIds = resIdsArg;

        if (parentVolumeSVal == null) {
            // Without a parent volume, the result is just the depending value, and the inner value
            // argument is ignored.
            resultVolume = new SValDependingSVal<Float, Float>(null, innerVolume) {
                @Override
                protected Float getComputedResult(Float innerValue, Float dependingValue) {
                    return dependingValue;
                }
            };
        } else {
            // Example: inner 0.5 and parent 0.8 give a result volume of 0.4.
            resultVolume = new SValBlender<Float, Float, Float>(innerVolume, parentVolumeSVal) {
                @Override
                protected Float getComputedResult(Float val1, Float val2) {
                    return val1 * val2;
                }
            };
        }

        resultVolume.addObserver(new SVal.SValObserver<Float>() {
            @Override
            public void onChange(Float newValue) {
                mp.setVolume(newValue);
            }
        });
    }

    @Override
    public synchronized void startAudio() {
        running = true;
        playNextRand();
    }

    @Override
    public synchronized void stopAudio() {
        // running is cleared first so a timer task that is still pending skips playback.
        running = false;
        mp.stop();
    }

    @Override
    public synchronized void release() {
        mp.release();
    }

    public void setVolume(float vol) {
        innerVolume.setValue(vol);
    }

    public SVal<Float> getInnerVolume() {
        return innerVolume;
    }

    public SVal<Float> getResultVolume() {
        return resultVolume;
    }

    public void setTimeBetweenSounds(int timeBetweenSounds) {
        this.timeBetweenSounds.setValue(timeBetweenSounds);
    }

    public SVal<Integer> getTimeBetweenSoundsSVal() {
        return timeBetweenSounds;
    }

    private void playNextRand() {
        if (running) {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The Timer's thread ends once this one task has run.
                    timer.cancel();
                    // Checked again because stopAudio may have run during the delay.
                    if (running) {
                        int randId = nextRandId();
                        int resId = resIds[randId];
                        mp.start(resId, resultVolume.getValue(), false, opl);
                    }
                }
            }, timeBetweenSounds.getValue());
        }
    }

    private int nextRandId() {
        // resIds must not be empty: nextInt throws IllegalArgumentException for a bound of 0, and
        // here that happens on the timer thread.
        int n = rand.nextInt(resIds.length);
        // Example with 3 ids: if the last pick was 1 and 1 is drawn, 2 plays instead. With a
        // single id the shift wraps to 0, so it repeats.
        if (n == lastPlayedId) {
            n = (n + 1) % resIds.length;
        }
        lastPlayedId = n;
        return n;
    }
}
