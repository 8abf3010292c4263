/*
 * Base for factories configured by a map of text parameters, with shared helpers that parse
 * colours, numbers and relative sizes from that map. HxrTextDrawablesCreatorsFactoryResolver
 * constructs a subclass and then sets its context and params. The params map must be set before
 * any helper or createDrawablesCreator runs, because each helper reads it directly.
 * createDrawablesCreator() returns a creator that, on every createDrawable call, applies the
 * optional minimumSize and asks the subclass for a fresh creator built from the current params,
 * falling back to an empty drawable when the subclass returns null.
 */
package com.galratec.relativeui.drawables.hxrtextdrawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;

import com.galratec.relativeui.drawables.DrawablesCreator;
import com.galratec.relativeui.drawables.DrawablesCreatorsFactory;
import com.galratec.relativeui.drawables.RelativeRect;
import com.galratec.relativeui.drawables.RelativeSize;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Locale;

abstract public class HxrTextDrawablesCreatorsFactory extends
        DrawablesCreatorsFactory {

    // Helpers
    private final static class EmptyDrawable extends Drawable{
        /**
         * Draws nothing and ignores alpha and colour filters; it is returned when a subclass
         * yields no creator.
         */
        @Override
        public void draw(Canvas canvas) {

        }

        @Override
        public void setAlpha(int alpha) {

        }

        @Override
        public void setColorFilter(ColorFilter cf) {

        }

        @Override
        public int getOpacity() {
            return 0;
        }

    }

    protected HashMap<String, String> params;
    protected Context context;

    public HashMap<String, String> getParams() {
        return params;
    }

    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public DrawablesCreator createDrawablesCreator() {

        return new DrawablesCreator() {
            @Override
            public Drawable createDrawable(int width, int height) {
                // minimumSize raises each side separately to at least that value, e.g. minimumSize
                // 48 turns 30x100 into 48x100; an unparseable value gives 0, which changes
                // nothing.
                if (hasParam("minimumSize")) {
                    int ms = getIntegerParam("minimumSize", 0);
                    width = width < ms ? ms : width;
                    height = height < ms ? ms : height;
                }

                // The subclass builds a new creator on each call, so changes to params after this
                // wrapper was made still take effect.
                DrawablesCreator dc = createDrawablesCreator(params);

                 Drawable d;
                 if(dc == null){
                     d = new EmptyDrawable();
                 }else{
                     d = dc.createDrawable(width, height);
                 }
                return d;
            }

        };
    }

    abstract public DrawablesCreator createDrawablesCreator(
            HashMap<String, String> params);

    protected boolean hasParam(String key) {
        return params.containsKey(key);
    }

    /**
     * Any exception from parsing, for example an unknown colour name, leaves def as the result.
     */
    protected int getColorParam(String key, int def) {
        try {
            def = colorFromString(params.get(key));
        } catch (Throwable e) {
        }
        return def;
    }

    protected int[] getColorsParam(String key) {
        int[] out;
        try {
            // Tokens are whitespace-separated; a missing key or a single bad token makes the whole
            // result an empty array rather than a partial one.
            String[] parts = params.get(key).trim().split("\\s+");
            out = new int[parts.length];

            for (int i = 0; i < out.length; i++) {
                out[i] = colorFromString(parts[i]);
            }
        } catch (Throwable e) {
            out = new int[0];
        }
        return out;
    }

    private int colorFromString(String s) throws Exception {
        return Color.parseColor(s);
    }


    /**
     * Falls back to a zero MODE_SIZE size when the key is missing or the text fails to parse.
     */
    protected RelativeSize getRelativeSizeParam(String key) {
        String s = params.get(key);
        RelativeSize rs;
        try {
            rs = getRelativeSizeFromString(s);
        } catch (Throwable e) {
            rs = new RelativeSize(0, 0);
        }
        return rs;
    }

    /**
     * On failure this returns a one-element array holding a zero size, matching the shape of the
     * single-value form.
     */
    protected RelativeSize[] getRelativeCornersParam(String key) {
        String s = params.get(key);
        RelativeSize[] rs;
        try {
            rs = getRelativeCornersFromString(s);
        } catch (Throwable e) {
            rs = new RelativeSize[]{new RelativeSize(0, 0)};
        }
        return rs;
    }

    /**
     * Falls back to an all-zero MODE_SIZE rect when the key is missing or the text fails to parse.
     */
    protected RelativeRect getRelativeRectParam(String key) {
        String s = params.get(key);
        RelativeRect rs;
        try {
            rs = getRelativeRectFromString(s);
        } catch (Throwable e) {
            rs = new RelativeRect(0, 0, 0, 0);
        }
        return rs;
    }

    protected float getFloatParam(String key, float def) {
        Float f = getFloatObjectParam(key);
        return f != null ? f : def;
    }

    /**
     * Returns null on a ParseException, and when the key is missing or has no value.
     */
    protected Float getFloatObjectParam(String key) {
        Float f = null;
        try {
            f = getNumberFormat().parse(params.get(key)).floatValue();
        } catch (ParseException | NullPointerException e) {
        }
        return f;
    }

    protected int getIntegerParam(String key, int def) {
        Integer f = getIntegerObjectParam(key);
        return f != null ? f : def;
    }

    protected Integer getIntegerObjectParam(String key) {
        Integer f = null;
        try {
            // intValue truncates toward zero, so "2.7" yields 2; parsing stops at the first
            // character that cannot belong to a number, so "12px" yields 12.
            f = getNumberFormat().parse(params.get(key)).intValue();
        } catch (ParseException | NullPointerException e) {
        }
        return f;
    }

    private NumberFormat _nf;

    /**
     * Locale.US fixes '.' as the decimal separator whatever the device locale is; the instance is
     * created lazily and kept per factory.
     */
    protected NumberFormat getNumberFormat() {
        if (_nf == null) {
            _nf = NumberFormat.getInstance(Locale.US);
        }
        return _nf;
    }


    /**
     * Four or more tokens give four radii in token order, each square (x equals y), with a mode
     * read only when there are exactly five tokens, e.g. "0.1 0.1 0.2 0.2 ofHeight". Fewer tokens
     * fall back to a single size, so "0.1 ofLower" gives a one-element array.
     */
    private RelativeSize[] getRelativeCornersFromString(String s)
            throws Throwable {
        String[] parts = s.split("\\s+");
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        RelativeSize[] args;
        if (parts.length >= 4) {

            float tl = nf.parse(parts[0]).floatValue();
            float tr = nf.parse(parts[1]).floatValue();
            float br = nf.parse(parts[2]).floatValue();
            float bl = nf.parse(parts[3]).floatValue();
            int mode = RelativeSize.MODE_SIZE;
            if (parts.length == 5) {
                mode = relativeSizeModeFromString(parts[4]);

            }

            args = new RelativeSize[]{new RelativeSize(mode, tl, tl),
                    new RelativeSize(mode, tr, tr),
                    new RelativeSize(mode, br, br),
                    new RelativeSize(mode, bl, bl)};
        } else {
            args = new RelativeSize[]{getRelativeSizeFromString(s)};
        }

        return args;
    }

    private RelativeSize getRelativeSizeFromString(String s) throws Throwable {
        // One token is used for both axes. Two tokens are a width and a height, or a value plus a
        // mode word when the second is not a number. Three tokens are width, height and mode, and
        // any other count gives a zero size. Example: "0.2 ofHeight" becomes 0.2 by 0.2 in
        // MODE_OF_HEIGHT.
        String[] parts = s.split("\\s+");
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        RelativeSize out;
        if (parts.length == 1) {
            float value = nf.parse(parts[0]).floatValue();
            out = new RelativeSize(value, value);
        } else if (parts.length == 2) {
            float value = nf.parse(parts[0]).floatValue();
            try {
                float value1 = nf.parse(parts[1]).floatValue();
                out = new RelativeSize(value, value1);
            } catch (ParseException pe) {
                int mode = relativeSizeModeFromString(parts[1]);
                out = new RelativeSize(mode, value, value);

            }

        } else if (parts.length == 3) {
            float value = nf.parse(parts[0]).floatValue();
            float value1 = nf.parse(parts[1]).floatValue();
            int mode = relativeSizeModeFromString(parts[2]);
            out = new RelativeSize(mode, value, value1);
        } else {
            out = new RelativeSize(0, 0);
        }
        return out;
    }

    private RelativeRect getRelativeRectFromString(String s) throws Throwable {
        // One token fills all four sides, and two tokens are a value and a mode. Four or more are
        // left, top, right and bottom in MODE_SIZE, with a fifth token read as the mode. Three
        // tokens give a zero rect.
        String[] parts = s.split("\\s+");
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        RelativeRect out;
        if (parts.length == 1) {
            float value = nf.parse(parts[0]).floatValue();
            out = new RelativeRect(value, value, value, value);
        } else if (parts.length == 2) {
            float value = nf.parse(parts[0]).floatValue();
            int mode = relativeSizeModeFromString(parts[1]);
            out = new RelativeRect(mode, value, value, value, value);
        } else if (parts.length >= 4) {
            float value0 = nf.parse(parts[0]).floatValue();
            float value1 = nf.parse(parts[1]).floatValue();
            float value2 = nf.parse(parts[2]).floatValue();
            float value3 = nf.parse(parts[3]).floatValue();
            int mode = RelativeRect.MODE_SIZE;
            if (parts.length >= 5) {
                mode = relativeSizeModeFromString(parts[4]);
            }
            out = new RelativeRect(mode, value0, value1, value2, value3);
        } else {
            out = new RelativeRect(0, 0, 0, 0);
        }
        return out;
    }

    /**
     * Unknown words, including ones in the wrong case, map to MODE_SIZE; these RelativeSize
     * constants also serve RelativeRect, whose mode constants have the same values.
     */
    private static int relativeSizeModeFromString(String s) {
        int mode;
        if (s.equals("ofWidth")) {
            mode = RelativeSize.MODE_OF_WIDTH;
        } else if (s.equals("ofHeight")) {
            mode = RelativeSize.MODE_OF_HEIGHT;
        } else if (s.equals("ofLower")) {
            mode = RelativeSize.MODE_OF_LOWER;
        } else if (s.equals("ofGreater")) {
            mode = RelativeSize.MODE_OF_GREATER;
        } else {
            mode = RelativeSize.MODE_SIZE;
        }
        return mode;
    }
}
