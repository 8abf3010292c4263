/*
 * Robolectric checks on the relative UI library: slider dragging and drawing, drawables built from
 * creator strings, and label text fitting. Tests work on a fully set-up MainActivity or on objects
 * made directly, and read private fields by reflection where the library offers no getter. Creator
 * strings resolve through DrawablesCreatorsFactory.create, and the helpers at the end pull fill
 * colours from the ShapeDrawable layers that the rectangle creators produce. MeasuringPaint gives
 * text a measurable size so the fitting test can run without real fonts.
 */
package com.galratec.relativeui;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.MotionEvent;

import com.galratec.relativeui.drawables.DrawablesCreator;
import com.galratec.relativeui.drawables.DrawablesCreatorsFactory;
import com.galratec.relativeui.drawables.hxrtextdrawables.HxrTextDrawablesCreatorsFactory;
import com.galratec.relativeui.drawables.hxrtextdrawables.HxrTextDrawablesCreatorsFactoryResolver;
import com.galratec.relativeui.views.RelativeSlider;
import com.galratec.relativeui.views.wrapped.RelativeWrappedButton;
import com.galratec.relativeui.views.wrapped.RelativeWrappedTextView;
import com.lorrarix.svscanner.MainActivity;
import com.lorrarix.svscanner.R;
import com.lorrarix.svscanner.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPaint;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RelativeUiTest {
    /**
     * State sets for StateListDrawable; an empty array stands for the disabled state.
     */
    private static final int[] PRESSED = {android.R.attr.state_pressed, android.R.attr.state_enabled};
    private static final int[] ENABLED = {android.R.attr.state_enabled};

    /**
     * Built and set up per test instance, so each test gets fresh views.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void draggingTheSliderReportsUserChangesAndSetProgressDoesNot() {
        RelativeSlider slider = activity.findViewById(R.id.tabLeft_sliderDelay);
        List<String> changes = new ArrayList<>();
        // Records progress as a whole percent with the user flag, e.g. 0.5 from a drag becomes "50
        // true".
        slider.setOnSliderProgressChangedListener((progress, byUser) -> changes.add(Math.round(progress * 100) + " " + byUser));
        Ui.draw(slider);

        // Touch positions come from the slider's size; the middle gives 0.5.
        Ui.touch(slider, MotionEvent.ACTION_DOWN, slider.getWidth() / 2f, slider.getHeight() / 2f);
        // A move to twice the width is past the end, so progress stops at 1.0.
        Ui.touch(slider, MotionEvent.ACTION_MOVE, slider.getWidth() * 2f, slider.getHeight() / 2f);
        Ui.touch(slider, MotionEvent.ACTION_UP, slider.getWidth() * 2f, slider.getHeight() / 2f);
        // Setting progress in code reports byUser false.
        slider.setProgress(0.25f);

        // The UP at the spot of the last MOVE adds no entry, since progress did not change.
        assertEquals(List.of("50 true", "100 true", "25 false"), changes);
    }

    @Test
    public void aVerticalSlidersForegroundFillsFromTheBottomUpToTheThumb() throws Exception {
        RelativeSlider slider = new RelativeSlider(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.hxr_sliderOrientation, "vertical")
                .addAttribute(R.attr.hxr_progressDrawableRelativeWidth, "0.5")
                .addAttribute(R.attr.hxr_progressDrawableRelativeHeight, "1")
                .addAttribute(R.attr.hxr_progressDrawablesCreator, "type RoundedRectangle, color #FF4A4A4A")
                .addAttribute(R.attr.hxr_foregroundProgressDrawablesCreator, "type RoundedRectangle, color #FF33B5E5")
                .build());
        // 40 × 200 makes height the long side, so the vertical track should be over 100 tall.
        slider.layout(0, 0, 40, 200);
        slider.setProgress(0.25f);
        Ui.draw(slider);
        // The helper holds the track drawable and the foreground last made for the current
        // progress.
        Object helper = field(RelativeSlider.class, "relativeSliderHelper").get(slider);
        Rect track = ((Drawable) field(helper.getClass(), "progressDrawable").get(helper)).getBounds();
        Rect foreground = ((Drawable) field(helper.getClass(), "lastForegroundProgressDrawable").get(helper)).getBounds();

        assertTrue(track.height() > 100);
        // Filling from the bottom, both share the bottom edge, and at 0.25 the foreground is a
        // quarter of the track, e.g. a 180 px track gives 45.
        assertEquals(track.bottom, foreground.bottom);
        assertEquals(track.height() / 4, foreground.height());
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Test
    public void controlsTakeTheirLookFromTheLayoutsCreatorStringsAtTheirSize() {
        RelativeWrappedButton button = activity.findViewById(R.id.buttonStartRecordEcho);
        StateListDrawable background = (StateListDrawable) button.getBackground();
        // In the initial state getCurrent is the normal look, a two-layer outer and inner
        // rectangle.
        LayerDrawable normal = (LayerDrawable) background.getCurrent();

        // The outer layer's intrinsic size equals the button's laid-out size, so it was built for
        // that size.
        assertEquals(button.getWidth(), normal.getDrawable(0).getIntrinsicWidth());
        assertEquals(button.getHeight(), normal.getDrawable(0).getIntrinsicHeight());
        assertEquals(0xFF33B5E5, outerColor(normal));
        assertEquals(0xFF1A1A1A, innerColor(normal));
    }

    @Test
    @Config(shadows = MeasuringPaint.class)
    public void labelTextShrinksToFitItsBox() {
        RelativeWrappedTextView label = activity.findViewById(R.id.tabLeft_labelEcho);
        label.setTextWithAdjustedSize("SHORT");
        // The short text's size is the baseline the long text must shrink below.
        float shortSize = label.getTextSize();
        String longText = "ECHO DELAY: 10000 MS AND A GOOD DEAL MORE";
        label.setTextWithAdjustedSize(longText);
        Rect bounds = new Rect();
        label.getPaint().getTextBounds(longText, 0, longText.length(), bounds);

        assertEquals(longText, label.getText().toString());
        assertTrue(label.getTextSize() < shortSize);
        // With MeasuringPaint the 41-character text measures 0.6 × size × 41 = 24.6 × size, which
        // must come to 70% of the label width within 1 px, e.g. a 300 px label needs a size near
        // 8.5.
        assertEquals(label.getWidth() * 0.7f, bounds.width(), 1);
    }

    /**
     * Legacy graphics measure no font (spacing and bounds are 0): this one gives each letter 0.6
     * of the text size and each line 1.2.
     */
    @Implements(Paint.class)
    public static class MeasuringPaint extends ShadowPaint {
        @RealObject
        private Paint paint;

        @Implementation
        protected float getFontSpacing() {
            // E.g. 20 px text gives 24 px lines.
            return paint.getTextSize() * 1.2f;
        }

        @Implementation
        protected void getTextBounds(String text, int start, int end, Rect bounds) {
            // E.g. 5 letters at 20 px give a 60 × 20 box.
            bounds.set(0, 0, Math.round(paint.getTextSize() * 0.6f * (end - start)), Math.round(paint.getTextSize()));
        }
    }

    @Test
    public void creatorStringsResolveByNameOrClassAndBadOnesGiveNoCreator() {
        // The leading space lets the same params follow a #resolverClass prefix; trimmed, they
        // form a bare creator string.
        String params = " type RoundedRectangle, color #ff0000";
        assertEquals(Color.RED, color(creator(params.trim()).createDrawable(10, 10)));
        // Naming the resolver class explicitly must give the same drawable as the bare string.
        assertEquals(Color.RED, color(creator("#resolverClass:com.galratec.relativeui.drawables.hxrtextdrawables.HxrTextDrawablesCreatorsFactoryResolver" + params).createDrawable(10, 10)));

        // An unknown resolver name, a missing class and an unknown type each give null rather than
        // throwing.
        assertNull(DrawablesCreatorsFactory.create(RuntimeEnvironment.getApplication(), "#resolverName:unknown" + params));
        assertNull(DrawablesCreatorsFactory.create(RuntimeEnvironment.getApplication(), "#resolverClass:no.such.Resolver" + params));
        assertNull(DrawablesCreatorsFactory.create(RuntimeEnvironment.getApplication(), "type NoSuchShape, color #ff0000"));
    }

    @Test
    public void numberParamsMissingFromTheStringTakeTheirDefaults() {
        // One-element array so the anonymous class can write to it.
        float[] got = new float[1];
        HxrTextDrawablesCreatorsFactory factory = new HxrTextDrawablesCreatorsFactory() {
            @Override
            public DrawablesCreator createDrawablesCreator(HashMap<String, String> params) {
                // Neither relativeSize nor steps is in the string, so the defaults 0.5 and 3 sum
                // to 3.5.
                got[0] = getFloatParam("relativeSize", 0.5f) + getIntegerParam("steps", 3);
                return null;
            }
        };
        factory.setParams(HxrTextDrawablesCreatorsFactoryResolver.parseParams("type Custom, color #ff0000"));
        factory.createDrawablesCreator().createDrawable(10, 10);

        assertEquals(3.5f, got[0], 0);
    }

    @Test
    public void roundedRectangleTakesItsColourAndCornersAsXYPairs() throws Exception {
        // Radii are relative: 0.1 × width 200 = 20 and 0.25 × height 40 = 10, so each corner gets
        // x 20 and y 10.
        Drawable d = creator("type RoundedRectangle, color #00ff00, relativeCornerRadius 0.1 0.25").createDrawable(200, 40);
        Field radii = RoundRectShape.class.getDeclaredField("mOuterRadii");
        radii.setAccessible(true);

        assertEquals(Color.GREEN, color(d));
        // mOuterRadii holds four x,y pairs, one per corner.
        assertArrayEquals(new float[]{20, 10, 20, 10, 20, 10, 20, 10}, (float[]) radii.get(((ShapeDrawable) d).getShape()), 0.01f);
    }

    @Test
    public void outerInnerRectangleColoursFollowThePressedAndDisabledStates() {
        // Three colours: outer, inner, and one used for both layers when disabled.
        String base = "type OuterInnerRoundedRectangle, colors #ff0000 #0000ff #00ff00, ";
        StateListDrawable swapped = (StateListDrawable) creator(base + "swapColorsWhilePressed").createDrawable(100, 50);
        assertColours(swapped, ENABLED, Color.RED, Color.BLUE);
        // swapColorsWhilePressed makes the pressed state trade outer and inner colours.
        assertColours(swapped, PRESSED, Color.BLUE, Color.RED);
        // The empty state, not enabled, shows the third colour on both layers.
        assertColours(swapped, new int[0], Color.GREEN, Color.GREEN);

        // colorsPressed sets the pressed colours outright instead of swapping.
        StateListDrawable pressedColours = (StateListDrawable) creator(base + "colorsPressed #ffffff #000000").createDrawable(100, 50);
        assertColours(pressedColours, PRESSED, Color.WHITE, Color.BLACK);

        // With no pressed or disabled options the creator returns a plain LayerDrawable, not a
        // state list.
        LayerDrawable plain = (LayerDrawable) creator("type OuterInnerRoundedRectangle, colors #ff0000 #0000ff").createDrawable(100, 50);
        assertEquals(Color.RED, outerColor(plain));
        assertEquals(Color.BLUE, innerColor(plain));
    }

    private static void assertColours(StateListDrawable drawable, int[] state, int outer, int inner) {
        // setState selects the matching child, which getCurrent then returns.
        drawable.setState(state);
        LayerDrawable current = (LayerDrawable) drawable.getCurrent();
        assertEquals(outer, outerColor(current));
        assertEquals(inner, innerColor(current));
    }

    private static DrawablesCreator creator(String s) {
        DrawablesCreatorsFactory factory = DrawablesCreatorsFactory.create(RuntimeEnvironment.getApplication(), s);
        // An unresolved string fails here with an assertion rather than a NullPointerException on
        // the next line.
        assertFalse(factory == null);
        return factory.createDrawablesCreator();
    }

    private static int outerColor(LayerDrawable d) {
        return color(d.getDrawable(0));
    }

    private static int innerColor(LayerDrawable d) {
        // The inner layer is inset, so its shape is taken from inside the InsetDrawable.
        return color(((InsetDrawable) d.getDrawable(1)).getDrawable());
    }

    private static int color(Drawable d) {
        // The rectangle layers are ShapeDrawables whose paint carries the fill colour.
        return ((ShapeDrawable) d).getPaint().getColor();
    }
}
