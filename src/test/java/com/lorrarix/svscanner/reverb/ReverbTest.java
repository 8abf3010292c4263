/*
 * Checks the reverb feature through its screens under Robolectric: the menu item that switches the
 * effect on and off, the settings screen's labels and sliders, saving and loading of settings, and
 * remaking a released effect. Each test sets up the state it depends on before acting. The asserts
 * read the EnvironmentalReverb from Reverb's private field effect, so they see what the Android
 * effect holds and not only the observable values.
 */
package com.lorrarix.svscanner.reverb;

import android.content.Intent;
import android.media.audiofx.EnvironmentalReverb;
import android.view.MotionEvent;
import android.widget.TextView;

import com.evsalia.moaudio.observablevalues.GettableSettableObservableValue;
import com.galratec.relativeui.views.RelativeSlider;
import com.lorrarix.svscanner.MainActivity;
import com.lorrarix.svscanner.R;
import com.lorrarix.svscanner.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReverbTest {
    private final Reverb reverb = Reverb.get();
    /**
     * setup drives MainActivity through create, start and resume, so every test begins with the
     * main screen showing and its menu button usable.
     */
    private final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

    @Test
    public void menuItemSwitchesTheEffectAndItsTitleFollows() {
        // Starting from a known off state makes the first title START REVERB, whatever state the
        // reverb was left in.
        reverb.enabled.setValue(false);
        assertEquals("START REVERB", Ui.menuItem(main.get(), R.id.action_reverb).getTitle());

        Ui.clickMenu(main.get(), R.id.action_reverb);
        assertTrue(effect().getEnabled());
        assertEquals("STOP REVERB", Ui.menuItem(main.get(), R.id.action_reverb).getTitle());

        Ui.clickMenu(main.get(), R.id.action_reverb);
        assertFalse(effect().getEnabled());
        assertEquals("START REVERB", Ui.menuItem(main.get(), R.id.action_reverb).getTitle());
    }

    @Test
    public void settingsScreenShowsTheValuesAndADragChangesTheEffect() {
        ReverbActivity screen = openSettings();
        assertEquals("DECAY TIME: 1490 MS", text(screen, R.id.reverb_labelDecayTime));
        assertEquals("ROOM LEVEL: -1000 mB", text(screen, R.id.reverb_labelRoomLevel));
        assertEquals("REVERB LEVEL: 200 mB", text(screen, R.id.reverb_labelReverbLevel));

        // Fraction 2 touches at twice the slider's width, past its right end, and -1 touches left
        // of its start, so the effect takes the range ends 20000 ms and -9000 mB.
        drag(screen.findViewById(R.id.reverb_sliderDecayTime), 2f);
        drag(screen.findViewById(R.id.reverb_sliderRoomLevel), -1f);

        assertEquals(20000, effect().getDecayTime());
        assertEquals(-9000, effect().getRoomLevel());
        assertEquals("DECAY TIME: 20000 MS", text(screen, R.id.reverb_labelDecayTime));
        assertEquals("ROOM LEVEL: -9000 mB", text(screen, R.id.reverb_labelRoomLevel));
    }

    @Test
    public void settingsAreSavedOnLeavingAndLoadedOnResumeAndOnANewStart() {
        ActivityController<ReverbActivity> screen = Robolectric.buildActivity(ReverbActivity.class, settingsIntent()).setup();
        drag(screen.get().findViewById(R.id.reverb_sliderReverbLevel), 2f);
        screen.pause().stop().destroy();

        // Putting 0 in memory first shows that resuming MainActivity reads the saved 2000 back
        // into both the setting and the effect.
        reverb.reverbLevel.setValue(0);
        main.pause().resume();
        assertEquals(2000, (int) reverb.reverbLevel.getValue());
        assertEquals(2000, effect().getReverbLevel());

        reverb.reverbLevel.setValue(0);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(2000, effect().getReverbLevel());
    }

    @Test
    public void slidersSpanTheEffectsRangesBothWays() {
        ReverbActivity screen = openSettings();
        assertRange(screen.findViewById(R.id.reverb_sliderDecayTime), reverb.decayTime, 100, 20000);
        assertRange(screen.findViewById(R.id.reverb_sliderRoomLevel), reverb.roomLevel, -9000, 0);
        assertRange(screen.findViewById(R.id.reverb_sliderReverbLevel), reverb.reverbLevel, -9000, 2000);
    }

    @Test
    public void withNothingSavedTheSettingsAreTheDefaults() {
        reverb.decayTime.setValue(5000);
        reverb.roomLevel.setValue(-5000);
        reverb.reverbLevel.setValue(-5000);

        // Every value set above differs from its default, so the asserts show that reloadSettings,
        // with nothing saved, puts the defaults into the effect.
        TabBottom.reloadSettings(RuntimeEnvironment.getApplication(), reverb);

        assertEquals(1490, effect().getDecayTime());
        assertEquals(-1000, effect().getRoomLevel());
        assertEquals(200, effect().getReverbLevel());
    }

    @Test
    public void refreshMakesAReleasedEffectAgainWithTheSettingsAndState() {
        reverb.enabled.setValue(true);
        reverb.decayTime.setValue(3000);
        EnvironmentalReverb released = effect();
        // Releasing the effect by hand leaves Reverb holding a released object for refresh to
        // replace.
        released.release();

        reverb.refresh();

        assertNotSame(released, effect());
        assertTrue(effect().getEnabled());
        assertTrue(reverb.enabled.getValue());
        assertEquals(3000, effect().getDecayTime());
        reverb.enabled.setValue(false);
    }

    private ReverbActivity openSettings() {
        Ui.clickMenu(main.get(), R.id.action_reverb_settings);
        // Robolectric records the started intent without launching the screen, so the test checks
        // the intent's target and builds ReverbActivity from it.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ReverbActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ReverbActivity.class, intent).setup().get();
    }

    private Intent settingsIntent() {
        // The reverb goes to the screen through the static setter; the intent carries no extras.
        ReverbActivity.setCurrentReverb(reverb);
        return new Intent(main.get(), ReverbActivity.class);
    }

    private static void assertRange(RelativeSlider slider, GettableSettableObservableValue<Integer> setting, int min, int max) {
        // Moving to 0 and 1 as a user must give the range ends in the setting; setting the ends
        // back must then put the slider at exactly 0 and 1, so the mapping holds both ways.
        slider.performProgressChangedRoutineByUser(0f);
        assertEquals(min, (int) setting.getValue());
        slider.performProgressChangedRoutineByUser(1f);
        assertEquals(max, (int) setting.getValue());
        setting.setValue(min);
        assertEquals(0f, slider.getProgress(), 0);
        setting.setValue(max);
        assertEquals(1f, slider.getProgress(), 0);
    }

    /**
     * Touches the slider at the given fraction of its width, as far past its ends as asked.
     */
    private static void drag(RelativeSlider slider, float fraction) {
        // Drawing first gives the slider its track; both touches land on the same spot, at half
        // the height.
        Ui.draw(slider);
        Ui.touch(slider, MotionEvent.ACTION_DOWN, slider.getWidth() * fraction, slider.getHeight() / 2f);
        Ui.touch(slider, MotionEvent.ACTION_UP, slider.getWidth() * fraction, slider.getHeight() / 2f);
    }

    private static String text(ReverbActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The reverb's own effect.
     */
    private EnvironmentalReverb effect() {
        try {
            // A missing or renamed field fails the test through AssertionError.
            Field effect = Reverb.class.getDeclaredField("effect");
            effect.setAccessible(true);
            return (EnvironmentalReverb) effect.get(reverb);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
