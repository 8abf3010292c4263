/*
 * Picks a pixel text size so that a TextView's text fills set fractions of its padded height and
 * width. computeSize measures the text on a copy of the view's paint at a 20 px reference size and
 * scales it to the height target. It then shrinks the size further if the widest line is wider
 * than the width target. adjustTextSize applies the result, optionally measuring substitute text
 * and capping the size by a second string.
 */
package com.galratec.relativeui.views;

import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.galratec.relativeui.R;

public class TextViewRelativeTextSizeHelper {
    /**
     * Fractions of the padded view size that the text may take; both start at 0.75.
     */
    private float relativeTextWidth = 0.75f;
    private float relativeTextHeight = 0.75f;
    /**
     * When set, this text is measured in place of the view's own text.
     */
    private CharSequence textForAdjustment = null;
    private String textForMinimumAdjustment = null;

    public float getRelativeTextWidth() {
        return relativeTextWidth;
    }

    public void setRelativeTextWidth(float relativeTextWidth) {
        this.relativeTextWidth = relativeTextWidth;
    }

    public float getRelativeTextHeight() {
        return relativeTextHeight;
    }

    public void setRelativeTextHeight(float relativeTextHeight) {
        this.relativeTextHeight = relativeTextHeight;
    }

    public void setTextForAdjustment(CharSequence textForAdjustment) {
        this.textForAdjustment = textForAdjustment;
    }

    public void setTextForMinimumAdjustment(String textForMinimumAdjustment) {
        this.textForMinimumAdjustment = textForMinimumAdjustment;
    }

    private float computeSize(TextView textView, int viewWidth, int viewHeight, String mText) {
        // Measuring on a copy leaves the view's own paint untouched.
        final Paint mTextPaint = new Paint(textView.getPaint());

        mTextPaint.setTextSize(20.0f);
        final Rect bounds = new Rect();
        mTextPaint.getTextBounds(mText, 0, mText.length(), bounds);
        // Text height is font spacing times line count at the 20 px reference, and size scales
        // linearly from there. For example, a 75 px target over 2 lines at 23 px spacing gives 75
        // / 46 * 20, about 32.6 px.
        int th = (int) mTextPaint.getFontSpacing();
        final String[] lines = mText.split("\\r?\\n");
        th = th * lines.length;

        float size;
        float vh = viewHeight - textView.getPaddingBottom() - textView.getPaddingTop();
        float targetHeight = vh * relativeTextHeight;
        size = targetHeight / th * 20.0f;
        mTextPaint.setTextSize(size);

        // widest line at the height-derived size
        int tw = 0;
        int ttw;
        for (String line : lines) {
            mTextPaint.getTextBounds(line, 0, line.length(), bounds);
            ttw = Math.abs(bounds.right - bounds.left);
            if (ttw > tw) tw = ttw;
        }

        float vw = viewWidth - textView.getPaddingLeft() - textView.getPaddingRight();
        float targetWidth = vw * relativeTextWidth;
        // Width can only shrink the size: if the widest line at the height-based size exceeds the
        // width target, the size is scaled by their ratio, so 200 px against a 150 px target gives
        // 0.75 of it.
        if (tw > targetWidth) {
            size = size * (targetWidth / tw);
            mTextPaint.setTextSize(size);
        }
        return mTextPaint.getTextSize();
    }

    public void adjustTextSize(TextView textView, int viewWidth, int viewHeight) {
        CharSequence mmText = textView.getText();
        // Null or empty view text leaves the size unchanged, even when textForAdjustment is set.
        if (mmText == null || mmText.length() <= 0) {
            return;
        }

        String mText = mmText.toString();
        if (textForAdjustment != null) {
            mText = textForAdjustment.toString();
        }

        float size = computeSize(textView, viewWidth, viewHeight, mText);
        // The size computed for textForMinimumAdjustment acts as an upper bound.
        if(textForMinimumAdjustment != null) {
            float maxSize = computeSize(textView, viewWidth, viewHeight, textForMinimumAdjustment);
            if(size > maxSize) {
                size = maxSize;
            }
        }

        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }


    public void parseAttributeSet(TextView textView, AttributeSet attrs) {
        TypedArray ta = textView.getContext().obtainStyledAttributes(attrs, R.styleable.HxRelativeText, 0, 0);
        if (ta.hasValue(R.styleable.HxRelativeText_hxr_textRelativeSize)) {
            final float s = ta.getFloat(R.styleable.HxRelativeText_hxr_textRelativeSize, 0.8f);
            // The shared value is read first, so the width- and height-specific attributes read
            // after it override it.
            relativeTextHeight = relativeTextWidth = s;
        }
        if (ta.hasValue(R.styleable.HxRelativeText_hxr_textRelativeWidth)) {
            relativeTextWidth = ta.getFloat(R.styleable.HxRelativeText_hxr_textRelativeWidth, relativeTextWidth);
        }
        if (ta.hasValue(R.styleable.HxRelativeText_hxr_textRelativeHeight)) {
            relativeTextHeight = ta.getFloat(R.styleable.HxRelativeText_hxr_textRelativeHeight, relativeTextHeight);
        }
        if (ta.hasValue(R.styleable.HxRelativeText_hxr_textForAdjustment)) {
            textForAdjustment = ta.getString(R.styleable.HxRelativeText_hxr_textForAdjustment);
        }
        ta.recycle();
    }
}
