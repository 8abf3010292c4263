/*
 * Plays random audio files from one folder, one after another with a pause between them, while its
 * playing value is true. Each pause is a one-shot Timer of timeBetweenSounds milliseconds. Its
 * task, under lock and only while isPlaying holds, starts a file on the single DumbMediaPlayer,
 * and that file's completion callback schedules the next pause. The timer and isPlaying are
 * guarded by lock.
 */
package com.evsalia.moaudio.observableaudio.wav;

import android.media.MediaPlayer;

import com.evsalia.moaudio.observablevalues.AbstractGettableSettableObservableValue;
import com.evsalia.moaudio.observablevalues.AbstractGettableValueObserver;
import com.evsalia.moaudio.observablevalues.GettableObservableValue;
import com.evsalia.moaudio.observablevalues.GettableSettableObservableValue;
import com.evsalia.moaudio.observablevalues.ValueObserver;
import com.evsalia.moaudio.observablevalues.utils.ObservableValues;
import com.evsalia.moaudio.utils.DumbMediaPlayer;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

class FolderPlayer {
    /**
     * A dot is added before each extension, and names are matched case-sensitively at their end,
     * so "a.mp3" and "x.ts" pass while "A.MP3" and "bits" do not.
     */
    private static String[] exts = {
            "mp3", "wav", "ogg", "3gp", "mp4", "m4a", "aac", "ts", "flac", "mid", "xmf", "mxmf", "rtttl", "rtx", "ota", "imy", "mkv"};
    private final Object lock = new Object();
    private final Random rand;
    private final File[] files;
    private final DumbMediaPlayer mp;
    private final GettableObservableValue<Float> volume;
    private final GettableObservableValue<Integer> timeBetweenSounds;
    private final MediaPlayer.OnCompletionListener ocl = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            requestNextSound();
        }
    };
    private final DumbMediaPlayer.OnPrepareListener opl = new DumbMediaPlayer.OnPrepareListener() {
        @Override
        public void beforePrepared(MediaPlayer mp) {
            mp.setOnCompletionListener(ocl);
        }
    };
    private final ValueObserver<Float> volumeObserver;
    private Timer timer;
    private boolean isPlaying = false;
    /**
     * Index of the previous file. It starts as a random int, which almost never falls in
     * 0..files.length-1, so the first pick is seldom shifted.
     */
    private int lastPlayedId;
    /**
     * Writes drive playback instead of storing a value: true starts the schedule, false stops it,
     * and a read returns isPlaying. Both methods lock the value object and then take lock. val is
     * unboxed, so it must not be null.
     */
    private GettableSettableObservableValue<Boolean> playingState = new AbstractGettableSettableObservableValue<Boolean>() {
        @Override
        public synchronized void setValue(Boolean val) {
            if (val) {
                internalStartPlaying();
            } else {
                internalStopPlaying();
            }
        }

        @Override
        public synchronized Boolean getValue() {
            return isPlaying;
        }
    };

    public FolderPlayer(File folder, GettableObservableValue<Float> volume, GettableObservableValue<Integer> timeBetweenSounds) {
        rand = new Random();
        lastPlayedId = rand.nextInt();
        mp = new DumbMediaPlayer(null);
        files = getFiles(folder);
        this.volume = volume;
        this.timeBetweenSounds = timeBetweenSounds;
        volumeObserver = new AbstractGettableValueObserver<Float>() {
            @Override
            public void onGettableValueUpdated(GettableObservableValue<Float> changedObservableValue) {
                internalSetVolume(changedObservableValue.getValue());
            }
        };
        volume.addObserver(ObservableValues.toWeaklyReferencedValueObserver(volumeObserver));
    }

    public GettableSettableObservableValue<Boolean> getPlaying() {
        return playingState;
    }

    private void internalSetVolume(float volume) {

    }

    /**
     * requestNextSound schedules the timer before isPlaying is set, but the task needs lock, so
     * even a zero pause cannot play before isPlaying becomes true.
     */
    private void internalStartPlaying() {
        synchronized (lock) {
            requestNextSound();
            isPlaying = true;
            playingState.notifyObservers();
        }
    }

    public void release() {
        mp.release();
    }

    private void internalStopPlaying() {
        synchronized (lock) {
            // The timer is cancelled first so no pending task fires; a task already waiting on
            // lock then sees isPlaying false and does nothing.
            clearTimer();
            isPlaying = false;
            mp.stop();
            playingState.notifyObservers();
        }
    }

    private void clearTimer() {
        synchronized (lock) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }

    /**
     * Replaces any pending timer with a new one that fires once; for example, a value of 2000
     * starts the next file two seconds later if still playing.
     */
    private void requestNextSound() {
        synchronized (lock) {
            clearTimer();
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (lock) {
                        if (isPlaying) {
                            playNextSound();
                        }
                    }
                }
            }, timeBetweenSounds.getValue());
        }
    }

    private void playNextSound() {
        synchronized (lock) {
            // A folder with no matching files has nothing to play.
            if (files.length == 0) {
                return;
            }
            int next = nextRandId();
            File file = files[next];
            // When a file fails to start, another pick is scheduled after the usual pause, so one
            // unplayable file does not end the sequence.
            if (!mp.start(file, volume.getValue(), false, opl)) {
                requestNextSound();
            }
        }
    }

    /**
     * Draws a uniform index and, if it repeats the last one, moves to the next index with
     * wraparound: with 3 files and last index 2, a draw of 2 becomes 0. With one file the result
     * is always 0.
     */
    private int nextRandId() {
        if (files.length == 0) {
            return 0;
        }
        int next = rand.nextInt(files.length);
        if (next == lastPlayedId) {
            next = (next + 1) % files.length;
        }
        lastPlayedId = next;
        return next;
    }

    private static File[] getFiles(File folder) {
        final String[] reallySuitableExtensionsWithDots = withDots(exts);
        FilenameFilter filenameFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                for (String ext : reallySuitableExtensionsWithDots) {
                    if (filename.endsWith(ext)) {
                        return true;
                    }
                }
                return false;
            }
        };
        // listFiles returns null when the folder cannot be listed, which counts as no files.
        File[] files = folder.listFiles(filenameFilter);
        return files != null ? files : new File[0];
    }

    private static final String[] withDots(String[] exts) {
        String[] newExts = new String[exts.length];
        for (int i=0;i<exts.length;i++) {
            newExts[i] = "." + exts[i];
        }
        return newExts;
    }
}
