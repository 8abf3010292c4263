/*
 * Text view that fits its text size to its own size, on top of the helper-managed background and
 * padding. The text to fit can be set apart from the text shown. Each setter refits at once using
 * the current width and height, and each size change refits with the new ones. Text set before
 * layout, while the size is still zero, is fitted again once a real size arrives.
 */
package com.galratec.relativeui.views.wrapped;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galratec.relativeui.drawables.DrawablesCreator;
import com.galratec.relativeui.views.RelativeViewHelper;
import com.galratec.relativeui.views.TextViewRelativeTextSizeHelper;

/**
 * Base text view.
 *
 * Handles adjusting sizes and text size.
 *
 * Also handles setting a background {@link android.graphics.drawable.Drawable}
 * created by a {@link DrawablesCreator} when the size changes.
 *
 */
public class RelativeWrappedTextView extends TextView {

    //Adjustments for text size based on
    //available space set with the padding
    private final TextViewRelativeTextSizeHelper textAdjuster = new TextViewRelativeTextSizeHelper();
    /**
     * The callback goes straight to the platform setPadding, since the override below would send
     * the call back into the helper.
     */
    private final RelativeViewHelper relativeViewhelper = new RelativeViewHelper(this, new RelativeViewHelper.PropertiesChanger() {
        @Override
        public void setPadding(int left, int top, int right, int bottom) {
            RelativeWrappedTextView.super.setPadding(left,top,right,bottom);
        }
    });

    public RelativeWrappedTextView(Context context) {
        super(context);
    }

    public RelativeWrappedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttributeSet(attrs);
    }

    public RelativeWrappedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        parseAttributeSet(attrs);
    }

    public void setOnSizeChangedBackgroundDrawableCreator( DrawablesCreator onSizeChangedDrawableCreator) {
        this.relativeViewhelper.setOnSizeChangedBackgroundDrawableCreator(onSizeChangedDrawableCreator);
    }

    public RelativeViewHelper getRelativeViewHelper() {
        return relativeViewhelper;
    }

    /**
     * Fits the same text that is shown, while the two setters below let the fitted text differ
     * from the displayed one.
     */
    public void setTextWithAdjustedSize(CharSequence text) {
        setText(text);
        setTextForAdjustment(text);
    }

    public void setTextForMinimumAdjustment(String text) {
        this.textAdjuster.setTextForMinimumAdjustment(text);
        textAdjuster.adjustTextSize(this, getWidth(), getHeight());
    }

    public void setTextForAdjustment(CharSequence text) {
        this.textAdjuster.setTextForAdjustment(text);
        textAdjuster.adjustTextSize(this, getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The helper is told of the new size first, and the text is refitted to the same width and
        // height afterwards.
        relativeViewhelper.sizeChanged(w, h);
        textAdjuster.adjustTextSize(this, w, h);
    }

    private void parseAttributeSet(AttributeSet attrs) {
        relativeViewhelper.parseAttributeSet(attrs);
        textAdjuster.parseAttributeSet(this, attrs);
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // The null check covers calls made while the superclass constructor runs, before this
        // field is assigned.
        if(relativeViewhelper != null) {
            relativeViewhelper.setPadding(left,top,right,bottom);
        }
    }

}
