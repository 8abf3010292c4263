/*
 * Plays an array of files one after another through a single DumbMediaPlayer, with a delay before
 * each clip. Each step schedules a one-shot Timer task that picks the next file and starts it. opl
 * attaches ocl before preparation, so each completion schedules the next step, and the chain
 * continues until stopAudio clears running. Type sets the order: NORMAL plays the array once,
 * LOOPED wraps around, and RANDOM picks indices while avoiding an immediate repeat. Volume is the
 * inner volume combined with an optional parent volume, and it is pushed to the player on every
 * change.
 */
package com.evsalia.moaudio.utils.standard;

import android.media.MediaPlayer;

import com.evsalia.moaudio.utils.DumbMediaPlayer;
import com.evsalia.moaudio.utils.SValAudioSource;
import com.evsalia.moaudio.utils.svals.SVal;
import com.evsalia.moaudio.utils.svals.SValBlender;
import com.evsalia.moaudio.utils.svals.SValDependingSVal;
import com.evsalia.moaudio.utils.svals.SimpleSVal;

import java.io.File;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MultiFilesAudioSource extends SValAudioSource {
    public enum Type {
        NORMAL,
        LOOPED,
        RANDOM;

        /**
         * Codes 0, 1 and 2 for NORMAL, LOOPED and RANDOM, the inverse of fromInt.
         */
        public int toInt() {
            int i;
            switch (this) {
                case LOOPED: i = 1; break;
                case RANDOM: i = 2; break;
                case NORMAL:
                default:     i = 0; break;
            }
            return i;
        }

        /**
         * Any unknown code, such as 7 or -1, maps to NORMAL.
         */
        public static Type fromInt(int i) {
            Type type;
            switch (i) {
                case 1:  type = LOOPED; break;
                case 2:  type = RANDOM; break;
                case 0:
                default: type = NORMAL; break;
            }
            return type;
        }
    }

    private static final Random rand = new Random();
    private final DumbMediaPlayer mp;
    private final File[] files;
    private final Type type;
    /**
     * Next index for sequential play; for RANDOM, the index chosen last.
     */
    private int lastPlayedId = 0;
    private boolean running = false;
    /**
     * Delay in milliseconds before each clip, passed to Timer.schedule; defaults to 1.
     */
    private final SVal<Integer> timeBetweenSounds = new SimpleSVal<Integer>(1);

    private final SVal<Float> innerVolume;
    private final SVal<Float> resultVolume;

    private final MediaPlayer.OnCompletionListener ocl = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            playNext();
        }
    };

    private final DumbMediaPlayer.OnPrepareListener opl = new DumbMediaPlayer.OnPrepareListener() {
        @Override
        public void beforePrepared(MediaPlayer mp) {
            mp.setOnCompletionListener(ocl);
        }
    };

    public MultiFilesAudioSource(File[] filesToPlayArg, SVal<Float> parentVolumeSVal, Type type) {
        innerVolume = SVal.withSimpleValue(1f);
        mp = new DumbMediaPlayer(null);
        this.files = filesToPlayArg;
        this.type = type;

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
                // Takes the source's lock so a volume change cannot interleave with start, stop or
                // release on the same player.
                synchronized (MultiFilesAudioSource.this) {
                    mp.setVolume(newValue);
                }
            }
        });
    }

    @Override
    public synchronized void startAudio() {
        running = true;
        // Each start begins again from the first file for NORMAL and LOOPED.
        lastPlayedId = 0;
        playNext();
    }

    @Override
    public synchronized void stopAudio() {
        running = false;
        // running is cleared first so a timer task that is still pending skips playback.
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

    private void _play() {
        // A null or empty array plays nothing, and since no completion fires, the chain ends here.
        if (files == null || files.length == 0) {
            return;
        }
        File file;

        if (type == Type.RANDOM) {
            int next = nextRandId();
            file = files[next];

        } else {
            // Example with 3 files: indices 0, 1 and 2 play; at 3, NORMAL stops, while LOOPED
            // resets to 0 and plays the first file again.
            if (lastPlayedId >= files.length) {
                if (type == Type.NORMAL) {
                    return;
                }
                lastPlayedId = 0;
            }
            file = files[lastPlayedId];
            lastPlayedId++;
        }

        // opl attaches ocl before preparation, so this clip's completion schedules the next one.
        mp.start(file, resultVolume.getValue(), false, opl);
    }

    private void playNext() {
        if (running) {
            // Creates a new Timer per file; each Timer's thread ends once its one task has run.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    // running is checked again because stopAudio may have run during the delay.
                    if (running) {
                        _play();
                    }
                }
            }, timeBetweenSounds.getValue());
        }
    }

    private int nextRandId() {
        int n;
        if (files.length == 0) {
            n = 0;
        } else {
            n = rand.nextInt(files.length);
            // Example with 4 files: if lastPlayedId is 2 and 2 is drawn, index 3 plays instead.
            // With a single file the shift wraps back to 0, so that file repeats.
            if (n == lastPlayedId) {
                n = (n + 1) % files.length;
            }
            lastPlayedId = n;
        }
        return n;
    }
}
