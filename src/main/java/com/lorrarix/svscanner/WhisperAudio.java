/*
 * Holds the process-wide audio engine: a recorder set up for WAV at 44100 and four WAV players,
 * two on each of two banks, each with zero delay and 250 ms length. A touch position stored as a
 * Volume becomes four channel volumes: the X axis fades between A and C, the Y axis between B and
 * D, and the centre silences all four. A combined playing value reads true when any channel plays,
 * sets all four at once, and re-notifies its observers whenever a channel's playing state changes.
 * The first get call with a non-null context creates the singleton.
 */
package com.lorrarix.svscanner;

import android.content.Context;

import com.lorrarix.svscanner.rec.SynchronizedVolumeMeter;
import com.evsalia.moaudio.observableaudio.RecorderWithRealTimePlayback;
import com.evsalia.moaudio.observableaudio.wav.WavRandomPlayer;
import com.evsalia.moaudio.observableaudio.wav.WavRandomPlayerThread;
import com.evsalia.moaudio.observablevalues.AbstractGettableSettableObservableValue;
import com.evsalia.moaudio.observablevalues.ObservableValue;
import com.evsalia.moaudio.observablevalues.ValueObserver;

public class WhisperAudio {
    /**
     * Touch position as fractions of the container, where 0.5, 0.5 is the centre.
     */
    public static final class Volume {
        public final float x;
        public final float y;

        public Volume(final float x, final float y) {
            this.x = x;
            this.y = y;
        }
    }

    private static WhisperAudio instance = null;

    /**
     * Synchronized so two first calls cannot build two engines; before creation a null context
     * returns null, which VolumeHandler depends on by always passing null.
     */
    public static synchronized WhisperAudio get(final Context context) {
        if (instance == null) {
            if (context == null) {
                return null;
            } else {
                instance = new WhisperAudio(context);
            }
        }
        return instance;
    }

    /**
     * volumeLock guards the stored Volume together with the channel volumes it sets; playLock
     * serialises notifications coming from the four channels.
     */
    private final Object volumeLock = new Object();
    private final Object playLock = new Object();

    public final SynchronizedVolumeMeter volumeMeter = new SynchronizedVolumeMeter();

    /**
     * Starts at the centre, which the constructor applies, so every channel begins at volume 0.
     */
    private Volume volume = new Volume(0.5f, 0.5f);
    private final AbstractGettableSettableObservableValue<Volume> volumeObservable = new AbstractGettableSettableObservableValue<Volume>() {
        @Override
        public Volume getValue() {
            synchronized (volumeLock) {
                return volume;
            }
        }

        @Override
        public void setValue(Volume value) {
            synchronized (volumeLock) {
                volume = value;
                // Storing the field and setting the channel volumes under one lock keeps getValue
                // matching what the channels were last given.
                setVolume(value);
            }
        }
    };

    private final AbstractGettableSettableObservableValue<Boolean> playingObservable = new AbstractGettableSettableObservableValue<Boolean>() {
        @Override
        public Boolean getValue() {
            // Computed on each read rather than stored; it is true if any one channel is playing.
            return channelA.getPlaying().getValue() ||
                    channelB.getPlaying().getValue() ||
                    channelC.getPlaying().getValue() ||
                    channelD.getPlaying().getValue();
        }

        @Override
        public void setValue(final Boolean value) {
            // Channels are set one after another, and each change goes through playingObserver, so
            // observers of this value can receive up to four notifications per set.
            channelA.getPlaying().setValue(value);
            channelB.getPlaying().setValue(value);
            channelC.getPlaying().setValue(value);
            channelD.getPlaying().setValue(value);
        }
    };

    /**
     * Forwards each channel's playing change as a change of the combined value, since the combined
     * value's setValue does not notify by itself.
     */
    private final ValueObserver<Boolean> playingObserver = new ValueObserver<Boolean>() {
        @Override
        public void onValueUpdated(ObservableValue<Boolean> changedObservableValue) {
            synchronized (playLock) {
                playingObservable.notifyObservers();
            }
        }
    };

    public final RecorderWithRealTimePlayback recorder = new RecorderWithRealTimePlayback();
    private final WavRandomPlayer channelA;
    private final WavRandomPlayer channelB;
    private final WavRandomPlayer channelC;
    private final WavRandomPlayer channelD;

    private WhisperAudio(final Context context) {
        recorder.getRecordingProperties().setValue(RecorderWithRealTimePlayback.RecordingProperties.forWav(44100));

        channelA = new WavRandomPlayer(false);

        channelB = new WavRandomPlayer(false);

        channelC = new WavRandomPlayer(false);

        channelD = new WavRandomPlayer(false);

        channelA.getPlaying().addObserver(playingObserver);
        channelB.getPlaying().addObserver(playingObserver);
        channelC.getPlaying().addObserver(playingObserver);
        channelD.getPlaying().addObserver(playingObserver);


        // A and B share bankA.wav, and C and D share bankB.wav, so each axis pairs one channel
        // from each bank.
        channelA.getFile().setValue(new WavRandomPlayerThread.WavResource(context, "bankA.wav"));
        channelB.getFile().setValue(new WavRandomPlayerThread.WavResource(context, "bankA.wav"));
        channelC.getFile().setValue(new WavRandomPlayerThread.WavResource(context, "bankB.wav"));
        channelD.getFile().setValue(new WavRandomPlayerThread.WavResource(context, "bankB.wav"));

        channelA.getDelayInMs().setValue(0);
        channelB.getDelayInMs().setValue(0);
        channelC.getDelayInMs().setValue(0);
        channelD.getDelayInMs().setValue(0);

        channelA.getLengthInMs().setValue(250);
        channelB.getLengthInMs().setValue(250);
        channelC.getLengthInMs().setValue(250);
        channelD.getLengthInMs().setValue(250);

        // Applying the stored centre value runs setVolume, so the channel volumes are set from the
        // start.
        volumeObservable.setValue(volume);
    }

    // Maps the touch position to four channels: left/right drive A/C, top/bottom drive B/D.
    private void setVolume(final Volume value) {
        // Worked example: x = 0.25 and y = 0.8 give A = 0.5, C = -0.5 clipped to 0, B = -0.6
        // clipped to 0 and D = 0.6. At the centre all four are 0, and at a corner two channels
        // reach 1.
        final float x = value.x;
        final float y = value.y;

        final float volumeA = (0.5f - x) * 2.0f;
        final float volumeC = (x - 0.5f) * 2.0f;
        final float volumeB = (0.5f - y) * 2.0f;
        final float volumeD = (y - 0.5f) * 2.0f;

        channelA.getVolume().setValue(clip(volumeA));
        channelB.getVolume().setValue(clip(volumeB));
        channelC.getVolume().setValue(clip(volumeC));
        channelD.getVolume().setValue(clip(volumeD));
    }

    /**
     * Clamps to 0..1, so the negative side of each axis becomes silence and nothing exceeds full
     * volume.
     */
    private static float clip(final float v) {
        return Math.max(0, Math.min(v, 1.0f));
    }

    public AbstractGettableSettableObservableValue<Volume> getVolumeObservable() {
        return volumeObservable;
    }

    public AbstractGettableSettableObservableValue<Boolean> getPlayingObservable() {
        return playingObservable;
    }
}
