/*
 * Tests MainActivity's screen against an emulated microphone: the intro and permission requests,
 * the touch pad mixing four playback channels, and echo recording to WAV files. It also covers the
 * volume meter, the gain knob and delay slider with their saving across a pause, and the
 * privacy-policy menu item. start makes every microphone read return the current amplitude as
 * 16-bit samples, builds the activity, and runs three seconds of looper time so the intro is over.
 * recorder comes from the app-wide WhisperAudio, so stopAudio turns recording and playback off
 * after each test. Helpers read private channel fields by reflection and capture meter bars by
 * intercepting rounded-rectangle draws.
 */
package com.lorrarix.svscanner;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.AudioRecord;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evsalia.moaudio.observableaudio.RecorderWithRealTimePlayback;
import com.evsalia.moaudio.observableaudio.wav.WavRandomPlayer;
import com.evsalia.views.RotaryKnobView;
import com.galratec.relativeui.views.RelativeSlider;
import com.lorrarix.svscanner.impr.rec.RecordingPreferencesManager;
import com.lorrarix.svscanner.rec.PVRecorderWithRealTimePlayback;
import com.skyfishjy.library.RippleBackground;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * ARGB values as Paint.getColor returns them, to compare with the captured bar colours.
     */
    private static final int GREEN = 0xff00ff00, YELLOW = 0xffffff00, RED = 0xffff0000;

    /**
     * The microphone: each read gives samples of this amplitude.
     */
    private volatile short amplitude = 2000;
    /**
     * Read by the audio thread while tests change it mid-run, hence volatile.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private RecorderWithRealTimePlayback recorder;

    @Before
    public void start() {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Each sample is written low byte first, so 2000 (0x07D0) becomes 0xD0, 0x07. The
                // bound stops before a trailing odd byte, so nothing is written past the requested
                // range.
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    data[i] = (byte) amplitude;
                    data[i + 1] = (byte) (amplitude >> 8);
                }
                // The short sleep paces reads rather than letting the recording thread spin;
                // returning size reports every requested byte as read.
                Ui.sleep(2);
                return size;
            }
        });
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The recorder the activity drives, held by the shared WhisperAudio.
        recorder = WhisperAudio.get(null).recorder;
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }

    @After
    public void stopAudio() {
        recorder.getRecording().setValue(false);
        WhisperAudio.get(null).getPlayingObservable().setValue(false);
    }

    @Test
    public void startFadesTheLogoInWithControlsHiddenAndAsksForTheMissingPermissionsAtOnce() throws Exception {
        // showedAnimation is a static flag; resetting it makes this activity play the intro even
        // if an earlier one in the same process already did.
        Field showed = MainActivity.class.getDeclaredField("showedAnimation");
        showed.setAccessible(true);
        showed.set(null, false);
        String[] permissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.MODIFY_AUDIO_SETTINGS};
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permissions);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        // Before the window is visible the pad, meter and menu button stay invisible; they appear
        // only after the intro has run.
        assertControls(c.get(), View.INVISIBLE);
        c.visible();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertControls(c.get(), View.VISIBLE);
        Animation fade = c.get().findViewById(R.id.logo).getAnimation();
        Transformation end = new Transformation();
        // Sampling the fade at its end time gives its final alpha.
        fade.getTransformation(fade.getStartTime() + fade.getDuration(), end);
        assertEquals(0.1f, end.getAlpha(), 0.001f);
        // Pause and resume keep the logo at 0.1 with the controls shown; the intro does not run
        // again.
        c.pause().resume();
        assertEquals(0.1f, c.get().findViewById(R.id.logo).getAlpha(), 0);
        assertControls(c.get(), View.VISIBLE);
        // All three missing permissions are asked for in a single request.
        ShadowActivity.PermissionsRequest request = shadowOf(c.get()).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        assertArrayEquals(permissions, request.requestedPermissions);

        // With two of them granted, a new activity's create asks only for the one still denied.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions[0], permissions[2]);
        MainActivity second = Robolectric.buildActivity(MainActivity.class).create().get();
        request = shadowOf(second).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        assertArrayEquals(new String[]{permissions[1]}, request.requestedPermissions);
    }

    @Test
    public void padPlaysAllChannelsMixedByTheFingerUntilLifted() {
        View pad = activity.findViewById(R.id.ripple_container);
        RippleBackground ripple = activity.findViewById(R.id.ripple);
        float w = pad.getWidth(), h = pad.getHeight();

        // Touching the left edge at mid-height starts playback and the ripple. A left margin of
        // minus half the ripple's width puts the ripple's centre on the finger at x = 0.
        Ui.touch(pad, MotionEvent.ACTION_DOWN, 0, h / 2);
        Ui.waitFor(() -> WhisperAudio.get(null).getPlayingObservable().getValue());
        assertTrue(ripple.isRippleAnimationRunning());
        assertEquals(-ripple.getWidth() / 2, ((FrameLayout.LayoutParams) ripple.getLayoutParams()).leftMargin);
        // Mapping shown here: left edge plays channel A, right edge C, top B, bottom D, and the
        // centre silences all. Points 50 px past an edge still give exactly 1.
        assertVolumes(1, 0, 0, 0);
        Ui.touch(pad, MotionEvent.ACTION_MOVE, w + 50, h / 2);
        assertVolumes(0, 0, 1, 0);
        Ui.touch(pad, MotionEvent.ACTION_MOVE, w / 2, -50);
        assertVolumes(0, 1, 0, 0);
        Ui.touch(pad, MotionEvent.ACTION_MOVE, w / 2, h);
        assertVolumes(0, 0, 0, 1);
        Ui.touch(pad, MotionEvent.ACTION_MOVE, w / 2, h / 2);
        assertVolumes(0, 0, 0, 0);
        Ui.touch(pad, MotionEvent.ACTION_UP, w / 2, h / 2);
        Ui.waitFor(() -> !WhisperAudio.get(null).getPlayingObservable().getValue());
        assertFalse(ripple.isRippleAnimationRunning());

        Ui.touch(pad, MotionEvent.ACTION_DOWN, w / 2, h / 2);
        Ui.waitFor(() -> WhisperAudio.get(null).getPlayingObservable().getValue());
        // A cancelled gesture stops playback just as lifting the finger does.
        Ui.touch(pad, MotionEvent.ACTION_CANCEL, w / 2, h / 2);
        Ui.waitFor(() -> !WhisperAudio.get(null).getPlayingObservable().getValue());
    }

    @Test
    public void echoButtonRecordsTheMicrophoneToAWavFileWhileItReadsStop() throws Exception {
        TextView button = activity.findViewById(R.id.buttonStartRecordEcho);
        // With the switch on, the echo button also records to a file. While it runs, the delay
        // slider and both switches are disabled.
        activity.findViewById(R.id.tl_switch_on).performClick();
        button.performClick();
        Ui.waitFor(() -> "STOP".equals(button.getText().toString()));
        assertFalse(activity.findViewById(R.id.tabLeft_sliderDelay).isEnabled());
        assertFalse(activity.findViewById(R.id.tl_switch_on).isEnabled());
        assertFalse(activity.findViewById(R.id.tl_switch_off).isEnabled());
        // Lets several microphone reads reach the file before stopping.
        Ui.sleep(100);

        button.performClick();
        Ui.waitFor(() -> "START".equals(button.getText().toString()));
        assertTrue(activity.findViewById(R.id.tabLeft_sliderDelay).isEnabled());
        File[] files = Utils.getDataDirectoryForRecordings().listFiles();
        assertEquals(1, files.length);
        // The name is r_ followed by a four-digit group and five two-digit groups, ending in .wav.
        assertTrue(files[0].getName(), files[0].getName().matches("r_\\d{4}(_\\d\\d){5}\\.wav"));
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(files[0].toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Header checks: "RIFF" at offset 0, "WAVE" at 8, sample rate at 24, and data length at
        // 40. The data length equals the file length minus the 44-byte header, so the length was
        // filled in when recording stopped.
        assertEquals("RIFFWAVE", new String(wav.array(), 0, 4) + new String(wav.array(), 8, 4));
        assertEquals(44100, wav.getInt(24));
        assertEquals(files[0].length() - 44, wav.getInt(40));
        assertTrue(wav.getInt(40) > 0);
        for (int i = 44; i < wav.limit(); i += 2) {
            // At full gain every sample is stored exactly as read.
            assertEquals(2000, wav.getShort(i));
        }
    }

    @Test
    public void belowFullGainTheFileHoldsEachSampleScaledWhole() throws Exception {
        // At gain 0.5 every stored sample must be exactly 700 × 0.5 = 350.
        amplitude = 700;
        recorder.getMicrophoneVolume().setValue(0.5f);
        TextView button = activity.findViewById(R.id.buttonStartRecordEcho);
        activity.findViewById(R.id.tl_switch_on).performClick();
        button.performClick();
        Ui.waitFor(() -> "STOP".equals(button.getText().toString()));
        Ui.sleep(100);
        button.performClick();
        Ui.waitFor(() -> "START".equals(button.getText().toString()));
        File file = Utils.getDataDirectoryForRecordings().listFiles()[0];
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertTrue(wav.limit() > 44);
        for (int i = 44; i < wav.limit(); i += 2) {
            assertEquals(350, wav.getShort(i));
        }
    }

    @Test
    public void theOtherRecorderAlsoScalesEachSampleWhole() throws Exception {
        amplitude = 700;
        // The same check on PVRecorderWithRealTimePlayback, driven directly through its
        // observables. Set the file and turn recording on, wait until it reports recording, then
        // turn it off and wait for it to finish.
        PVRecorderWithRealTimePlayback pv = new PVRecorderWithRealTimePlayback(44100);
        File file = new File(activity.getCacheDir(), "pv.wav");
        pv.getMicrophoneVolume().setValue(0.5f);
        pv.getSynchronizedFile().setValue(file);
        pv.getRecording().setValue(true);
        Ui.waitFor(() -> pv.getRecording().getValue());
        Ui.sleep(100);
        pv.getRecording().setValue(false);
        Ui.waitFor(() -> !pv.getRecording().getValue());
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertTrue(wav.limit() > 44);
        for (int i = 44; i < wav.limit(); i += 2) {
            assertEquals(350, wav.getShort(i));
        }
    }

    @Test
    public void withTheSwitchOffOnlyTheEchoPlaysAndNoFileIsWritten() {
        List<byte[]> played = new ArrayList<>();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.add(data);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            activity.findViewById(R.id.tl_switch_off).performClick();
            activity.findViewById(R.id.buttonStartRecordEcho).performClick();
            Ui.waitFor(() -> !played.isEmpty());
            activity.findViewById(R.id.buttonStartRecordEcho).performClick();
            Ui.waitFor(() -> !recorder.getRecording().getValue());
        } finally {
            // Removed in finally so a failed wait does not leave the listener attached for later
            // tests.
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
        // With the switch off nothing is written to the recordings folder, yet the first buffer
        // played back begins with the microphone's 2000.
        assertEquals(0, Utils.getDataDirectoryForRecordings().listFiles().length);
        assertEquals(2000, ByteBuffer.wrap(played.get(0)).order(ByteOrder.LITTLE_ENDIAN).getShort(0));
    }

    @Test
    public void meterFollowsTheInputWhileRecordingAndStopsPollingOnPause() {
        VolumeView meter = activity.findViewById(R.id.volume_view);
        activity.findViewById(R.id.tl_switch_off).performClick();
        activity.findViewById(R.id.buttonStartRecordEcho).performClick();
        // Amplitude 2000 lights 10 bars once the meter has been updated during recording.
        Ui.waitFor(() -> bars(meter).size() == 10);

        // After pause the level still follows the louder input, reaching 1, but the view is not
        // updated from it: after 100 ms of looper time it still draws 10 bars.
        controller.pause();
        amplitude = 4000;
        Ui.waitFor(() -> WhisperAudio.get(null).volumeMeter.get() == 1f);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(10, bars(meter).size());
    }

    @Test
    public void knobAndSliderSetGainAndDelayAndTheEchoSettingsSurviveAPause() {
        RotaryKnobView knob = activity.findViewById(R.id.tabLeft_knobMicGain);
        RelativeSlider slider = activity.findViewById(R.id.tabLeft_sliderDelay);
        // Dragging from the knob's bottom centre to its right middle sets a gain of 2/3. A touch
        // at twice the slider's width gives full progress, a delay of 10000 ms.
        Ui.touch(knob, MotionEvent.ACTION_DOWN, knob.getWidth() / 2f, knob.getHeight());
        Ui.touch(knob, MotionEvent.ACTION_MOVE, knob.getWidth(), knob.getHeight() / 2f);
        Ui.draw(slider);
        Ui.touch(slider, MotionEvent.ACTION_DOWN, slider.getWidth() * 2f, slider.getHeight() / 2f);
        activity.findViewById(R.id.tl_switch_off).performClick();
        recorder.getRealtimePlayback().setValue(false);
        assertEquals(2 / 3f, recorder.getMicrophoneVolume().getValue(), 0.001f);
        assertEquals(10000, (int) recorder.getPlaybackDelay().getValue());

        // Pausing stores gain, delay, the recording switch and the echo flag in the preferences.
        controller.pause();
        RecordingPreferencesManager prefs = new RecordingPreferencesManager(activity);
        assertEquals(2 / 3f, prefs.getMicrophoneVolume(), 0.001f);
        assertEquals(10000, prefs.getEchoDelay());
        assertFalse(prefs.getRecordingEnabled());
        assertFalse(prefs.getEchoEnabled());

        // The recorder is changed after the pause, yet resume puts back the saved values: the knob
        // at 225 for gain 2/3, the slider full, the label at 10000 ms and echo off. Starting with
        // the switch off then sets no file.
        recorder.getMicrophoneVolume().setValue(1f);
        recorder.getPlaybackDelay().setValue(0);
        recorder.getRealtimePlayback().setValue(true);
        controller.resume();
        assertEquals(225, knob.getAngle(), 0.1f);
        assertEquals(1f, slider.getProgress(), 0);
        assertEquals("ECHO DELAY: 10000 MS", ((TextView) activity.findViewById(R.id.tabLeft_labelEcho)).getText().toString());
        assertFalse(recorder.getRealtimePlayback().getValue());
        activity.findViewById(R.id.buttonStartRecordEcho).performClick();
        assertEquals(null, recorder.getFile().getValue());
    }

    @Test
    public void theKnobStartsAtTheGainAndATouchAtItsCentreLeavesAGain() {
        recorder.getMicrophoneVolume().setValue(0.5f);
        MainActivity second = Robolectric.buildActivity(MainActivity.class).create().get();
        RotaryKnobView knob = second.findViewById(R.id.tabLeft_knobMicGain);
        // Gain 0.5 shows as 180 here and gain 2/3 as 225 above; both fit 45 + 270 × gain.
        assertEquals(180, knob.getAngle(), 0.1f);

        knob.layout(0, 0, 100, 100);
        // A move back to the exact centre gives no direction; the angle and the gain must stay
        // numbers rather than NaN.
        Ui.touch(knob, MotionEvent.ACTION_DOWN, 50, 50);
        Ui.touch(knob, MotionEvent.ACTION_MOVE, 100, 50);
        Ui.touch(knob, MotionEvent.ACTION_MOVE, 50, 50);
        assertFalse(Float.isNaN(knob.getAngle()));
        assertFalse(Float.isNaN(recorder.getMicrophoneVolume().getValue()));
    }

    @Test
    public void delaySliderMapsQuadraticallyToTenSecondsBothWays() {
        RelativeSlider slider = activity.findViewById(R.id.tabLeft_sliderDelay);
        TextView label = activity.findViewById(R.id.tabLeft_labelEcho);
        // The delay is 10000 × progress²: 0.5 gives 2500 and 0.1 gives 100.
        slider.performProgressChangedRoutineByUser(0.5f);
        assertEquals(2500, (int) recorder.getPlaybackDelay().getValue());
        slider.performProgressChangedRoutineByUser(0.1f);
        assertEquals(100, (int) recorder.getPlaybackDelay().getValue());

        // The reverse takes the square root: 6400 gives 0.8. Delays below 0 or above 10000 clamp
        // the slider to 0 or 1.
        recorder.getPlaybackDelay().setValue(6400);
        assertEquals(0.8f, slider.getProgress(), 0.0001f);
        assertEquals("ECHO DELAY: 6400 MS", label.getText().toString());
        recorder.getPlaybackDelay().setValue(-100);
        assertEquals(0f, slider.getProgress(), 0);
        recorder.getPlaybackDelay().setValue(40000);
        assertEquals(1f, slider.getProgress(), 0);
    }

    @Test
    public void padMixRisesFromTheCentreToEachEdgeAndIsClipped() {
        WhisperAudio audio = WhisperAudio.get(null);
        // The asserts require each side's volume to be twice its distance past the centre, clipped
        // to 0..1. x 0.25 gives A (0.5 − 0.25) × 2 = 0.5, and y 0.75 gives D 0.5. Then x 2 gives C
        // 3, clipped to 1, and y −1 gives B 3, also clipped to 1.
        audio.getVolumeObservable().setValue(new WhisperAudio.Volume(0.25f, 0.75f));
        assertVolumes(0.5f, 0, 0, 0.5f);
        audio.getVolumeObservable().setValue(new WhisperAudio.Volume(2f, -1f));
        assertVolumes(0, 1, 1, 0);
    }

    @Test
    public void meterLightsGreenThenYellowThenRedBars() {
        VolumeView meter = activity.findViewById(R.id.volume_view);
        // 0.53 of the full 20 bars is 10.6, drawn as 11, with bar 9 still green and bar 10 yellow.
        meter.setVolume(0.53f);
        List<Integer> eleven = bars(meter);
        assertEquals(11, eleven.size());
        assertEquals(List.of(GREEN, YELLOW), List.of(eleven.get(9), eleven.get(10)));

        // Volumes above 1 light all 20 bars, green up to 9, yellow from 10 to 16 and red from 17.
        // A negative volume lights none.
        meter.setVolume(2f);
        List<Integer> all = bars(meter);
        assertEquals(20, all.size());
        assertEquals(List.of(GREEN, YELLOW, YELLOW, RED, RED), List.of(all.get(0), all.get(10), all.get(16), all.get(17), all.get(19)));

        meter.setVolume(-1f);
        assertEquals(0, bars(meter).size());
    }

    @Test
    public void privacyPolicyOpensTheBrowserWithTheAppsId() {
        // The browser intent carries the app's package name as its android_app_id query value.
        Ui.clickMenu(activity, R.id.action_privacy_policy);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://privacy.example/policy/?android_app_id=com.lorrarix.svscanner", intent.getDataString());
    }

    private static void assertControls(MainActivity activity, int visibility) {
        for (int id : new int[]{R.id.ripple_container, R.id.volume_view, R.id.button_menu}) {
            assertEquals(visibility, activity.findViewById(id).getVisibility());
        }
    }

    /**
     * Asserts the volumes of the channels A, B, C and D.
     */
    private static void assertVolumes(float a, float b, float c, float d) {
        float[] expected = {a, b, c, d};
        for (int i = 0; i < 4; i++) {
            try {
                // channelA to channelD are private, so each is read by reflection and its player's
                // volume compared within 0.01.
                Field channel = WhisperAudio.class.getDeclaredField("channel" + "ABCD".charAt(i));
                channel.setAccessible(true);
                float volume = ((WavRandomPlayer) channel.get(WhisperAudio.get(null))).getVolume().getValue();
                assertEquals("channel " + "ABCD".charAt(i), expected[i], volume, 0.01f);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The colours of the bars the meter draws.
     */
    private static List<Integer> bars(VolumeView meter) {
        List<Integer> colours = new ArrayList<>();
        // The Canvas records each drawRoundRect colour instead of drawing, so the list holds one
        // entry per bar in draw order.
        meter.draw(new Canvas(Bitmap.createBitmap(meter.getWidth(), meter.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
                colours.add(paint.getColor());
            }
        });
        return colours;
    }
}
