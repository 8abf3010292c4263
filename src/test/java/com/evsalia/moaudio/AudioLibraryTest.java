/*
 * Robolectric checks on the audio library: observable values, the buffer ring, the microphone and
 * 3GP recorders, the WAV writer and the text-to-speech player. Each test builds its object
 * directly, drives it through public calls and checks the resulting state. Tests that start
 * threads wait through Ui helpers or sleeps and stop the object in finally, so no thread outlives
 * the test. Files go into a TemporaryFolder that JUnit deletes after each test.
 */
package com.evsalia.moaudio;

import android.app.Activity;
import android.speech.tts.TextToSpeech;

import com.evsalia.moaudio.observableaudio.TtsPlayer;
import com.evsalia.moaudio.observableaudio.recording.ThreeGpRecorderOnceRunnableAudioObject;
import com.evsalia.moaudio.observablevalues.SimpleObservableValue;
import com.evsalia.moaudio.observablevalues.ValueObserver;
import com.evsalia.moaudio.observablevalues.utils.SetterAndCallbackObservableValue;
import com.evsalia.moaudio.utils.tools.KASAudioRecorder;
import com.evsalia.moaudio.utils.tools.MicRecorder;
import com.evsalia.moaudio.utils.tools.ShortsBufferFillerThread;

import com.lorrarix.svscanner.Ui;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class AudioLibraryTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void anObserverThatThrowsLeavesTheValueUsableAndItsRemovalDone() {
        // The observer both asks for its own removal at the end of the iteration and throws; the
        // exception must reach setValue's caller while the removal still takes effect.
        SimpleObservableValue<Integer> value = new SimpleObservableValue<>(0);
        List<Integer> seen = new ArrayList<>();
        value.addObserver(new ValueObserver<Integer>() {
            @Override
            public void onValueUpdated(com.evsalia.moaudio.observablevalues.ObservableValue<Integer> v) {
                value.postRemoveObserverAtIterationEnd(this);
                throw new IllegalStateException("observer failed");
            }
        });
        try {
            value.setValue(1);
            fail("the observer's exception should reach the caller");
        } catch (IllegalStateException expected) {
        }
        // Had the failed observer stayed registered, it would throw again on the next setValue
        // before the assert.
        value.addObserver(v -> seen.add(value.getValue()));
        value.setValue(2);

        // Only 2: the new observer was added after the first setValue.
        assertEquals(List.of(2), seen);
    }

    @Test
    public void theSetterSideStartsWithTheGivenValue() {
        // The constructor value must show through getSetter before anything is set.
        assertEquals(7, (int) new SetterAndCallbackObservableValue<>(7).getSetter().getValue());
    }

    @Test
    public void aBufferTakenFromAFullRingIsNotRefilledUntilTheNextIsTaken() {
        // One-element array so the lambda can count; each fill stamps the next number into element
        // 0, so a buffer's first element tells which fill made it.
        int[] fills = {0};
        ShortsBufferFillerThread ring = new ShortsBufferFillerThread((buffer, length) -> buffer[0] = (short) ++fills[0], 50);
        // Stops once the ring reports nothing left to prefill, bounded at 20 rounds so a ring that
        // never fills cannot hang.
        for (int i = 0; i < 20 && ring.hasAnyBufferToPrefill(); i++) {
            ring.prefillOneBuffer();
        }
        short[] taken = ring.getBuffer();
        short first = taken[0];
        ring.prefillOneBuffer();
        ring.prefillOneBuffer();

        // The first buffer handed out is the one filled first, stamped 1.
        assertEquals(1, first);
        // Two more prefill calls must not have written into the buffer the caller still holds.
        assertEquals(first, taken[0]);
    }

    @Test
    public void startingPlaybackAgainKeepsTheMicrophoneThreadRunning() throws Exception {
        // Play-only instance started as startEcho starts it; the second startPlaying is a repeated
        // echo start that must leave the thread running.
        MicRecorder mic = MicRecorder.getInstForPlay();
        mic.start();
        Ui.waitFor(mic::isPlaying);
        mic.startPlaying();
        Thread.sleep(100);
        try {
            assertTrue(mic.isRunning());
            assertTrue(mic.isPlaying());
        } finally {
            // stopAll in finally so the microphone thread ends even when an assertion fails.
            mic.stopAll();
        }
    }

    @Test
    public void aRecorderWithNoBufferStillWritesTheWavFile() throws Exception {
        File wav = new File(folder.getRoot(), "out.wav");
        KASAudioRecorder recorder = new KASAudioRecorder(wav, new File(folder.getRoot(), "out.raw"), 0, 8000, 1, (byte) 16, false);
        recorder.startRecivingData();
        recorder.putBytes(new byte[100]);
        Ui.inTime(() -> {
            recorder.stopRecivingData();
            return null;
        });

        // 144 is a 44-byte WAV header plus the 100 data bytes written.
        assertEquals(144, wav.length());
    }

    @Test
    public void threeGpRecorderCountsTheTimeAndARestartStaysRecording() throws Exception {
        SimpleObservableValue<Integer> elapsed = new SimpleObservableValue<>(0);
        List<Boolean> states = new ArrayList<>();
        SimpleObservableValue<Boolean> state = new SimpleObservableValue<Boolean>(false) {
            @Override
            public void setValue(Boolean value) {
                // A slow observer of the start holds it, as a busy UI would.
                if (value) {
                    Ui.sleep(100);
                }
                synchronized (states) {
                    states.add(value);
                }
                super.setValue(value);
            }
        };
        ThreeGpRecorderOnceRunnableAudioObject recorder = new ThreeGpRecorderOnceRunnableAudioObject(
                folder.newFile("r.3gp"), state, new SimpleObservableValue<>(null), elapsed);
        recorder.start();
        // After the one-second sleep the elapsed value must have reached at least 500, leaving
        // slack for the held start.
        Thread.sleep(1000);
        assertTrue(elapsed.getValue() >= 500);

        // A second start while recording; with the start observer held 100 ms, the state must
        // still read true 300 ms later.
        recorder.start();
        Thread.sleep(300);
        try {
            // The message lists every state change in order, showing how the restart went when it
            // fails.
            assertTrue(states.toString(), state.getValue());
        } finally {
            recorder.stop();
        }
        // Waits for the stop to show so the recorder thread is done before the next test.
        Ui.waitFor(() -> !state.getValue());
    }

    @Test
    public void aStopBeforeTheSpeechEngineIsReadyCancelsTheWaitingStart() {
        // Registers Locale.US as available in the shadowed engine.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        TtsPlayer player = new TtsPlayer(Robolectric.buildActivity(Activity.class).get(), null);
        player.configureForSayOnce("hello");
        // Playing is switched on and then off before the engine reports ready, so the start is
        // still waiting when the stop arrives.
        player.getPlaying().setValue(true);
        player.getPlaying().setValue(false);
        // Delivering SUCCESS only now lets the stop happen before the engine is ready.
        player.onInit(TextToSpeech.SUCCESS);

        assertFalse(player.getPlaying().getValue());
        // No spoken text shows the cancelled start did not speak once the engine was ready.
        assertNull(org.robolectric.Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }
}
