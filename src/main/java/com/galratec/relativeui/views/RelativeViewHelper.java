/*
 * Keeps a view's padding, and optionally its background, proportional to the view's current size.
 * Padding is stored as fractions, left and right of width and top and bottom of height, taken from
 * setters or from the HxRelativeView attributes. refreshPadding turns these fractions into pixels
 * and applies them through the PropertiesChanger callback. sizeChanged reapplies padding and, when
 * a DrawablesCreator is set, builds a background for the new size, which RelativeInsets can shrink
 * and wrap in an InsetDrawable. Setters only store fractions, so pixel padding changes only when
 * refreshPadding or sizeChanged runs.
 */
package com.galratec.relativeui.views;

import android.annotation.TargetApi;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.galratec.relativeui.R;
import com.galratec.relativeui.drawables.DrawablesCreator;
import com.galratec.relativeui.drawables.DrawablesCreatorsFactory;

import java.text.NumberFormat;
import java.util.Locale;

public final class RelativeViewHelper {
    /**
     * Callback that refreshPadding uses to apply the computed pixel padding, instead of calling
     * setPadding on the view itself.
     */
    public static interface PropertiesChanger {
        public void setPadding(int left, int top, int right, int bottom);
    }

    private final View view;
    private final PropertiesChanger propertiesAccessor;

    /**
     * Fractions of the view's size: left and right scale by width, top and bottom by height, and 0
     * means no padding.
     */
    private float relativePaddingLeft;
    private float relativePaddingTop;
    private float relativePaddingRight;
    private float relativePaddingBottom;

    /**
     * Builds a background sized to the view on each sizeChanged; when it is null, sizeChanged
     * leaves the background untouched.
     */
    private DrawablesCreator onSizeChangedBackgroundDrawableCreator;
    /**
     * Optional shrinking of the area handed to the creator; null passes the full view size.
     */
    private RelativeInsets backgroundCreatorInsets = null;

    public RelativeViewHelper(View view, PropertiesChanger propertiesAccessor) {
        this.view = view;
        this.propertiesAccessor = propertiesAccessor;
    }

    public View getView() {
        return view;
    }

    /**
     * Pixel padding for the current layout size: width 200 with fraction 0.1 gives 20, and the
     * result is 0 before the view has been laid out.
     */
    public float getPaddingLeft() {
        return view.getWidth() * relativePaddingLeft;
    }

    public float getPaddingTop() {
        return view.getHeight() * relativePaddingTop;
    }

    public float getPaddingRight() {
        return view.getWidth() * relativePaddingRight;
    }

    public float getPaddingBottom() {
        return view.getHeight() * relativePaddingBottom;
    }

    public float getRelativePaddingLeft() {
        return relativePaddingLeft;
    }

    public float getRelativePaddingTop() {
        return relativePaddingTop;
    }

    public float getRelativePaddingRight() {
        return relativePaddingRight;
    }

    public float getRelativePaddingBottom() {
        return relativePaddingBottom;
    }

    /**
     * Only stores the fractions; pixel padding changes at the next refreshPadding or sizeChanged.
     */
    public void setRelativePadding(float left, float top, float right, float bottom) {
        this.relativePaddingLeft = left;
        this.relativePaddingTop = top;
        this.relativePaddingRight = right;
        this.relativePaddingBottom = bottom;
    }

    /**
     * Width left for content once both side fractions are removed, clamped to 0 when they add up
     * past 1. Fractions 0.6 and 0.5 give p = -0.1 and a result of 0, while 0.1 and 0.1 with width
     * 300 give 240.
     */
    public float getContentWidth(int viewWidth) {
        final float p = 1.0f - relativePaddingLeft - relativePaddingRight;
        return p < 0.0f ? 0 : viewWidth * p;
    }

    public float getContentHeight(int viewHeight) {
        final float p = 1.0f - relativePaddingTop - relativePaddingBottom;
        return p < 0.0f ? 0 : viewHeight * p;
    }

    public void setRelativePaddingLeft(float relativePaddingLeft) {
        this.relativePaddingLeft = relativePaddingLeft;
    }

    public void setRelativePaddingTop(float relativePaddingTop) {
        this.relativePaddingTop = relativePaddingTop;
    }

    public void setRelativePaddingRight(float relativePaddingRight) {
        this.relativePaddingRight = relativePaddingRight;
    }

    public void setRelativePaddingBottom(float relativePaddingBottom) {
        this.relativePaddingBottom = relativePaddingBottom;
    }

    /**
     * The new creator takes effect at once: null clears the view's background, and any other value
     * rebuilds the background for the current width and height.
     */
    public void setOnSizeChangedBackgroundDrawableCreator(DrawablesCreator onSizeChangedDrawableCreator) {
        this.onSizeChangedBackgroundDrawableCreator = onSizeChangedDrawableCreator;
        if (onSizeChangedDrawableCreator == null) {
            setBackgroundDrawableForView(null);
        } else {
            sizeChanged(view.getWidth(), view.getHeight());
        }
    }

    /**
     * Reads the relative paddings, background insets and creator from the HxRelativeView
     * styleable; nothing is applied to the view here.
     */
    public void parseAttributeSet(AttributeSet attrs) {
        TypedArray ta = view.getContext().obtainStyledAttributes(attrs, R.styleable.HxRelativeView, 0, 0);
        int attr;
        for (int i = 0, n = ta.getIndexCount(); i < n; i++) {
            attr = ta.getIndex(i);
            if (attr == R.styleable.HxRelativeView_hxr_relativePadding) {
                final float p = ta.getFloat(R.styleable.HxRelativeView_hxr_relativePadding, 0);
                setRelativePadding(p, p, p, p);
            } else if (attr == R.styleable.HxRelativeView_hxr_relativePaddingLeft) {
                relativePaddingLeft = ta.getFloat(R.styleable.HxRelativeView_hxr_relativePaddingLeft, 0);
            } else if (attr == R.styleable.HxRelativeView_hxr_relativePaddingTop) {
                relativePaddingTop = ta.getFloat(R.styleable.HxRelativeView_hxr_relativePaddingTop, 0);
            } else if (attr == R.styleable.HxRelativeView_hxr_relativePaddingRight) {
                relativePaddingRight = ta.getFloat(R.styleable.HxRelativeView_hxr_relativePaddingRight, 0);
            } else if (attr == R.styleable.HxRelativeView_hxr_relativePaddingBottom) {
                relativePaddingBottom = ta.getFloat(R.styleable.HxRelativeView_hxr_relativePaddingBottom, 0);
            } else if (attr == R.styleable.HxRelativeView_hxr_backgroundDrawablesCreatorRelativeInsets) {
                // An insets string that fails to parse is logged and skipped, which leaves any
                // earlier insets in place; an unrecognised form yields null, which means no
                // insets.
                final String s = ta.getString(attr);
                try {
                    this.backgroundCreatorInsets = RelativeInsets.fromString(s);
                } catch (Throwable e) {
                    Log.w(RelativeViewHelper.class.getSimpleName(), e);
                }
            } else if (attr == R.styleable.HxRelativeView_hxr_backgroundDrawablesCreator) {
                // Stored directly rather than through setOnSizeChangedBackgroundDrawableCreator,
                // so no background is built until the next sizeChanged.
                onSizeChangedBackgroundDrawableCreator = DrawablesCreatorsFactory.fromTypedArray(view.getContext(), ta, attr);
            }
        }
        ta.recycle();
    }

    public void setPadding(int left, int top, int right, int bottom) {
    }

    /**
     * Be sure to set valid specific padding properties before calling this.
     * It will replace them with adjusted padding.
     *
     * @see #setRelativePaddingLeft(float)
     * @see #setRelativePaddingTop(float)
     * @see #setRelativePaddingRight(float)
     * @see #setRelativePaddingBottom(float)
     */
    public void refreshPadding() {
        // Each side is truncated toward zero, so width 205 with fraction 0.1 gives 20 rather than
        // 20.5.
        propertiesAccessor.setPadding((int) getPaddingLeft(), (int) getPaddingTop(),
                (int) getPaddingRight(), (int) getPaddingBottom());
    }

    public void sizeChanged(int w, int h) {
        // Padding is applied before the background step, so it is set even when no creator exists.
        refreshPadding();

        if (onSizeChangedBackgroundDrawableCreator != null) {
            Drawable drawable;
            if (backgroundCreatorInsets == null) {
                drawable = onSizeChangedBackgroundDrawableCreator.createDrawable(w, h);
            } else {
                // With insets, the creator draws only the inner area and the InsetDrawable places
                // it. For example, 300 by 200 with "lower 0.1" gives 20 on each side, so the
                // creator gets 260 by 160.
                final Rect insetRect = backgroundCreatorInsets.measureSize(w, h);
                int width = w - (insetRect.left + insetRect.right);
                int height = h - (insetRect.top + insetRect.bottom);
                drawable = onSizeChangedBackgroundDrawableCreator.createDrawable(width, height);
                drawable = backgroundCreatorInsets.createInsetDrawable(drawable, insetRect);
            }
            setBackgroundDrawableForView(drawable);
            refreshPadding(); // setting background may have changed padding
        }
    }

    @SuppressWarnings("deprecation")
    protected void setBackgroundDrawableForView(Drawable d) {
        // setBackground exists from API 16 onward; older releases have only the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            _setBackground(d);
        } else {
            view.setBackgroundDrawable(d);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void _setBackground(Drawable d) {
        view.setBackground(d);
    }

    /**
     * Parsed form of the insets attribute: either four per-side fractions (SIZE) or one fraction
     * applied in a named mode.
     */
    private static class RelativeInsets {
        private static final int SIZE = 1;
        private static final int LOWER = 2;
        private static final int GREATER = 3;
        private static final int SQUARE_INSIDE = 4;
        private final int mode;
        private final float top;
        private final float right;
        private final float bottom;
        private final float left;

        @SuppressWarnings("SameParameterValue")
        private RelativeInsets(int mode, float value) {
            this.mode = mode;
            bottom = right = top = left = value;
        }

        private RelativeInsets(float left, float top, float right, float bottom) {
            this.mode = SIZE;
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        public Rect measureSize(int w, int h) {
            final Rect rect;
            switch (mode) {
                case LOWER: {
                    // LOWER scales by the shorter side so every edge gets the same inset: 300 by
                    // 200 with 0.1 gives 20 on each edge.
                    final int p = (int) (Math.min(w, h) * left);
                    rect = new Rect(p, p, p, p);
                }
                break;
                case GREATER: {
                    // GREATER scales by the longer side, so 300 by 200 with 0.1 gives 30 on each
                    // edge.
                    final int p = (int) (Math.max(w, h) * left);
                    rect = new Rect(p, p, p, p);
                }
                break;
                // Centers a square on the shorter side, then insets it by the fraction of that
                // side. For example, w 300, h 200 and 0.1 give 50 + 20 at the sides and 20 at top
                // and bottom, which leaves a 160 by 160 area.
                case SQUARE_INSIDE: {
                    final int pl, pr;
                    final int pt, pb;
                    if (w < h) {
                        pl = pr = 0;
                        pt = pb = (h - w) / 2;
                        final int p = (int) (w * left);
                        rect = new Rect(pl + p, pt + p, pr + p, pb + p);
                    } else {
                        pt = pb = 0;
                        pl = pr = (w - h) / 2;
                        final int p = (int) (h * left);
                        rect = new Rect(pl + p, pt + p, pr + p, pb + p);
                    }
                }
                break;
                case SIZE:
                default:
                    // SIZE and any unknown mode scale left and right by width and top and bottom
                    // by height.
                    rect = new Rect((int) (left * w), (int) (top * h), (int) (right * w), (int) (bottom * h));
                    break;
            }
            return rect;
        }

        public InsetDrawable createInsetDrawable(Drawable drawable, Rect r) {
            return new InsetDrawable(drawable, r.left, r.top, r.right, r.bottom);
        }

        /**
         * Accepts either "name value", where name is squareInside, lower or greater with case
         * ignored, or four numbers for left, top, right and bottom, split on whitespace; anything
         * else returns null. Numbers are parsed in the US locale, so the decimal separator is a
         * dot, and a number that fails to parse throws ParseException, which parseAttributeSet
         * catches.
         */
        public static RelativeInsets fromString(String ss) throws Throwable {
            final String[] parts = ss.trim().split("\\s+");
            final RelativeInsets rel;
            final NumberFormat nf = NumberFormat.getInstance(Locale.US);
            if (parts.length == 2) {
                final String name = parts[0];
                final float value = nf.parse(parts[1]).floatValue();
                if (name.equalsIgnoreCase("squareInside")) {
                    rel = new RelativeInsets(SQUARE_INSIDE, value);
                } else if (name.equalsIgnoreCase("lower")) {
                    rel = new RelativeInsets(LOWER, value);
                } else if (name.equalsIgnoreCase("greater")) {
                    rel = new RelativeInsets(GREATER, value);
                } else {
                    rel = null;
                }
            } else if (parts.length == 4) {
                final float left = nf.parse(parts[0]).floatValue();
                final float top = nf.parse(parts[1]).floatValue();
                final float right = nf.parse(parts[2]).floatValue();
                final float bottom = nf.parse(parts[3]).floatValue();
                rel = new RelativeInsets(left, top, right, bottom);
            } else {
                rel = null;
            }
            return rel;
        }
    }


}
