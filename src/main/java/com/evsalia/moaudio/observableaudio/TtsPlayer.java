/*
 * Speaks text from a TextProvider through the Android TextToSpeech engine, either once per start
 * (single-text mode) or repeatedly with a Timer gap between utterances, and reports the state
 * through observable values. Setting playingState starts or stops playback; a start requested
 * before the engine's onInit callback is remembered in isWaitingForPlay and carried out by onInit.
 * The mutable fields are shared between caller threads, the engine's callbacks and Timer threads
 * under lockTts. On Honeycomb and later the volume travels as a per-utterance parameter; on older
 * systems the system stream volume is changed between handleResume and handlePause and restored on
 * pause.
 */
package com.evsalia.moaudio.observableaudio;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.evsalia.moaudio.AudioException;
import com.evsalia.moaudio.AudioExceptionsListener;
import com.evsalia.moaudio.observablevalues.AbstractGettableSettableObservableValue;
import com.evsalia.moaudio.observablevalues.GettableSettableObservableValue;
import com.evsalia.moaudio.observablevalues.SimpleObservableValue;
import com.evsalia.moaudio.observablevalues.utils.ObservableValues;

import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class TtsPlayer implements TextToSpeech.OnInitListener {

    /**
     * Java monitors are reentrant, so methods that already hold this lock call each other freely,
     * for example requestNextWord calling internalStopPlaying.
     */
    private final Object lockTts = new Object();
    /**
     * Passed to every speak call and filled by internalSetupApi with the utterance id and stream,
     * and on API 11 and later with the volume, which takes effect from the next utterance.
     */
    private final HashMap<String, String> parameters = new HashMap<String, String>();
    private TextToSpeech tts = null;
    private TextProvider textProvider = null;
    /**
     * Set true when onInit runs, on the failure paths too, so later starts go straight to
     * requestNextWord instead of waiting.
     */
    private boolean initialized = false;
    private boolean isPlaying = false;
    /**
     * A start requested before onInit; only onInit's success path consumes it, and a stop clears
     * it.
     */
    private boolean isWaitingForPlay = false;
    /**
     * Setting true starts playback and false stops it. Observers are notified from
     * internalStartPlaying/internalStopPlaying rather than from this setter. Both sides take only
     * lockTts, which is always taken before this value's own monitor.
     */
    private GettableSettableObservableValue<Boolean> playingState =
            new AbstractGettableSettableObservableValue<Boolean>() {
        @Override
        public void setValue(Boolean v) {
            // Unboxing a null v throws NullPointerException; no value is stored here, so getValue
            // always reflects isPlaying.
            if (v) {
                internalStartPlaying();
            } else {
                internalStopPlaying();
            }
        }

        @Override
        public Boolean getValue() {
            synchronized (lockTts) {
                return isPlaying;
            }
        }
    };
    /**
     * Starts at 1; the new level is applied to the engine before it is stored through
     * super.setValue.
     */
    private GettableSettableObservableValue<Float> volume =
            new SimpleObservableValue<Float>(1f) {
        @Override
        public void setValue(Float value) {
            internalSetVolume(value);
            super.setValue(value);
        }
    };

    public GettableSettableObservableValue<Float> getVolume() {
        return volume;
    }

    public GettableSettableObservableValue<Boolean> getPlaying() {
        return playingState;
    }

    /**
     * Gap in milliseconds used as the Timer delay in multi-text mode; it is read at each
     * scheduling, so a change applies from the next word, and a negative value makes
     * Timer.schedule throw.
     */
    private GettableSettableObservableValue<Integer> timeBetweenSounds =
            ObservableValues.toSimpleObservableValue(150);

    public GettableSettableObservableValue<Integer> getTimeBetweenSounds() {
        return timeBetweenSounds;
    }

    private boolean singleTextMode = false;
    private Runnable onInit;
    private Locale locale = Locale.US;

    /**
     * Unique per instance because TtsPlayer does not override Object.toString, which appends the
     * identity hash; the completion listener compares ids against it to ignore other utterances.
     */
    private final String UT_ID = TtsPlayer.class.getName() + this.toString();

    public void setTextProvider(TextProvider textProvider) {
        synchronized (lockTts) {
            this.textProvider = textProvider;
        }
    }

    public void setSingleTextMode(boolean v) {
        synchronized (lockTts) {
            singleTextMode = v;
        }
    }

    /**
     * Both calls take lockTts again, so holding it here makes the mode switch and the new provider
     * appear together to other lock holders.
     */
    public void configureForSayOnce(final String text) {
        synchronized (lockTts) {
            setSingleTextMode(true);
            setTextProvider(new TextProvider() {
                @Override
                public String getText() {
                    return text;
                }
            });
        }
    }

    private final Activity activity;
    private final AudioExceptionsListener audioExceptionsListener;
    private AudioManager audioManager;
    

    /**
     * The engine is created last; its onInit arrives asynchronously, and a start requested before
     * then is queued.
     */
    public TtsPlayer(Activity activity, AudioExceptionsListener audioExceptionsListener, Runnable onInit) {
        this.activity = activity;
        this.onInit = onInit;
        this.audioExceptionsListener = audioExceptionsListener;

        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        internalSetupApi();
        reinitTts();
    }

    public TtsPlayer(Activity activity, AudioExceptionsListener audioExceptionsListener) {
        this(activity, audioExceptionsListener, null);
    }

    private void reinitTts() {
        synchronized (lockTts) {
            tts = new TextToSpeech(activity.getApplicationContext(), this);
        }
    }

    /**
     * The locale is stored even when applied now, because onInit applies it again once the engine
     * is ready.
     */
    public void setLanguage(Locale l) {
        synchronized (lockTts) {
            this.locale = l;
            if (tts != null) {
                int tmp = tts.setLanguage(l);
                if (tmp == TextToSpeech.LANG_MISSING_DATA || tmp == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Log.d("TAG", "ni ma supportu");
                    synchronized (this) {
                        if (audioExceptionsListener != null) {
                            audioExceptionsListener.onAudioException(
                                    new AudioException("Cannot use this language"));
                        }
                    }
                }
            }
        }
    }

    /**
     * Only LANG_COUNTRY_AVAILABLE counts, so LANG_AVAILABLE and LANG_COUNTRY_VAR_AVAILABLE both
     * return false.
     */
    public boolean isLanguageAvailable(Locale l) {
        synchronized (lockTts) {
            int tmp = tts.isLanguageAvailable(l);
            return tmp == TextToSpeech.LANG_COUNTRY_AVAILABLE;
        }
    }

    @Override
    public void onInit(int status) {
        // On failure the error is reported and initialized is set, but a queued start stays
        // pending and is not played.
        if (tts == null || status != TextToSpeech.SUCCESS) {
            err();
            synchronized (lockTts) {
                initialized = true;
            }
            return;
        }

        // The callback runs outside lockTts and before the language is applied.
        if (onInit != null) {
            onInit.run();
        }

        int tmp;
        synchronized (lockTts) {
            tmp = tts.setLanguage(locale);
        }
        if (tmp == TextToSpeech.LANG_MISSING_DATA || tmp == TextToSpeech.LANG_NOT_SUPPORTED) {
            err();
            synchronized (lockTts) {
                initialized = true;
            }
            return;
        }

        synchronized (lockTts) {
            // A repeated callback after initialization is ignored here, so it cannot start
            // playback a second time.
            if (!initialized) {
                initialized = true;
                if (isWaitingForPlay) {
                    isWaitingForPlay = false;
                    internalStartPlaying();
                }
            }
        }
    }

    /**
     * In single-text mode requestNextWord stops first, so observers see false and then true; in
     * multi-text mode the timer task cannot see isPlaying until this lock is released, by which
     * time it is already true.
     */
    private void internalStartPlaying() {
        synchronized (lockTts) {
            if (tts == null) {
                reinitTts();
            }
            if (initialized) {
                requestNextWord();
                isPlaying = true;
                playingState.notifyObservers();
            } else {
                isWaitingForPlay = true;
            }
        }
    }

    private void internalStopPlaying() {
        synchronized (lockTts) {
            // A stop also drops a start still waiting for onInit.
            isWaitingForPlay = false;
            // Cancelling the timer ends the repeat chain, and tts.stop cuts off the current
            // utterance; observers are notified even if playback was already stopped.
            clearTimer();
            if (tts != null) {
                tts.stop();
            }
            isPlaying = false;
            playingState.notifyObservers();
        }
    }

    /**
     * A new one-shot Timer, each with its own thread, is created per word; cancelling it from
     * inside its own task lets that run finish.
     */
    private Timer timer;

    private void clearTimer() {
        synchronized (lockTts) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }

    private void requestNextWord() {

        synchronized (lockTts) {

            if (tts != null) {
                // Dropping the old listener keeps a single-text listener left over from earlier
                // from stopping later multi-text playback.
                tts.setOnUtteranceCompletedListener(null);
            }

            clearTimer();

            if (singleTextMode) {
                if (tts != null) {
                    internalStopPlaying();
                    tts.stop();
                    // The listener runs on an engine thread and stops playback when this
                    // instance's utterance ends; if registration fails, nothing is spoken.
                    int r = tts.setOnUtteranceCompletedListener(
                            new TextToSpeech.OnUtteranceCompletedListener() {
                                @Override
                                public void onUtteranceCompleted(String uttID) {
                                    if (uttID.equals(UT_ID)) {
                                        internalStopPlaying();
                                    }
                                }
                            });

                    if (r == TextToSpeech.ERROR) {
                        return;
                    }
                }
                // With a null tts this still runs, and speakNextWord then does nothing.
                speakNextWord();
            } else {
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The check is made under the lock, so a task that was already waiting
                        // when a stop ran does not speak.
                        synchronized (lockTts) {
                            if (isPlaying) {
                                speakNextWord();
                                requestNextWord();
                            }
                        }
                    }
                }, timeBetweenSounds.getValue());
            }
        }
    }

    /**
     * Because of QUEUE_FLUSH, a word longer than timeBetweenSounds is cut off by the next one; a
     * null text would throw in toLowerCase.
     */
    private void speakNextWord() {
        synchronized (lockTts) {
            if (textProvider != null) {
                String nextWord = textProvider.getText();
                if (tts != null) {
                    // Lower-casing with a fixed locale makes the case mapping independent of the
                    // device language.
                    tts.speak(nextWord.toLowerCase(Locale.US), TextToSpeech.QUEUE_FLUSH, parameters);
                }
            }
        }
    }

    private void internalSetupApi() {
        // The id is set on every API level because the single-text completion listener matches on
        // it.
        parameters.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, UT_ID);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            internalSetupApi11();
        } else {
            parameters.put(TextToSpeech.Engine.KEY_PARAM_STREAM,
                    String.valueOf(AudioManager.STREAM_SYSTEM));
            internalSetVolume(1f);
        }
    }

    /**
     * With mayChangeVolume, the system stream is scaled by its maximum and clamped; for example, a
     * maximum of 7 at 0.5 gives round(3.5) = 4.
     */
    private void internalSetVolume(float volume) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            internalSetVolumeApi11(volume);
        } else {
            synchronized (lockTts) {
                if (mayChangeVolume) {
                    int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
                    int v = Math.round(maxVol * volume);
                    if (v < 0) {
                        v = 0;
                    }
                    if (v > maxVol) {
                        v = maxVol;
                    }
                    audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, v, AudioManager.FLAG_PLAY_SOUND);
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void internalSetupApi11() {
        parameters.put(TextToSpeech.Engine.KEY_PARAM_STREAM,
                String.valueOf(AudioManager.STREAM_MUSIC));
        internalSetVolumeApi11(1);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void internalSetVolumeApi11(float value) {
        parameters.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, Float.toString(value));
    }

    /**
     * Synchronizes on this, the same monitor as the report in setLanguage.
     */
    private synchronized void err() {
        if (audioExceptionsListener != null) {
            audioExceptionsListener.onAudioException(new AudioException("Unable to initialize Text To Speech."));
        }
    }

    /**
     * The user's system stream level, saved by handleResume and written back by handlePause; it
     * stays 0 until handleResume first runs.
     */
    private int userVolume;
    private boolean mayChangeVolume = false;

    /**
     * Called once per utterance while lockTts is held.
     */
    public static interface TextProvider {
        String getText();
    }

    /**
     * Has an effect only below API 11: it saves the user's level, allows volume changes and
     * applies the current volume.
     */
    public void handleResume() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            synchronized (lockTts) {
                userVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
                mayChangeVolume = true;
                internalSetVolume(volume.getValue());
            }
        }
    }

    /**
     * Blocks further volume changes before restoring the saved level.
     */
    public void handlePause() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            synchronized (lockTts) {
                mayChangeVolume = false;
                audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, userVolume,
                        AudioManager.FLAG_PLAY_SOUND);
            }
        }
    }
}
