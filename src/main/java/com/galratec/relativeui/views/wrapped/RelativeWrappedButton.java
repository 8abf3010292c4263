package com.galratec.relativeui.views.wrapped;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.galratec.relativeui.drawables.DrawablesCreator;
import com.galratec.relativeui.views.RelativeViewHelper;
import com.galratec.relativeui.views.TextViewRelativeTextSizeHelper;

/**
 *
 * Base text button.
 *
 * Handles adjusting sizes and text size.
 *
 * Also handles setting a background {@link android.graphics.drawable.Drawable}
 * created by a {@link DrawablesCreator} when the size changes.
 *
 */
public class RelativeWrappedButton extends Button {

    //Adjustments for text size based on
    //available space set with the padding
    private final TextViewRelativeTextSizeHelper textAdjuster = new TextViewRelativeTextSizeHelper();
    /**
     * The helper applies padding through this callback, which reaches the framework setter
     * directly; calling the overridden setPadding here would loop back into the helper.
     */
    private final RelativeViewHelper relativeViewhelper = new RelativeViewHelper(this, new RelativeViewHelper.PropertiesChanger() {
        @Override
        public void setPadding(int left, int top, int right, int bottom) {
            RelativeWrappedButton.super.setPadding(left,top,right,bottom);
        }
    });

    public RelativeWrappedButton(Context context) {
        super(context);
    }

    public RelativeWrappedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttributeSet(attrs);
    }

    public RelativeWrappedButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        parseAttributeSet(attrs);
    }

    public void setOnSizeChangedBackgroundDrawableCreator(DrawablesCreator onSizeChangedDrawableCreator) {
        this.relativeViewhelper.setOnSizeChangedBackgroundDrawableCreator(onSizeChangedDrawableCreator);
    }

    public RelativeViewHelper getRelativeViewHelper() {
        return relativeViewhelper;
    }

    /**
     * Sets the displayed text and the text used for fitting, then fits the size to the current
     * width and height.
     */
    public void setTextWithAdjustedSize(CharSequence text) {
        setText(text);
        setTextForAdjustment(text);
    }

    /**
     * Only the text used for fitting changes here; the displayed text stays as it is.
     */
    public void setTextForAdjustment(CharSequence text) {
        textAdjuster.setTextForAdjustment(text);
        textAdjuster.adjustTextSize(this, getWidth(), getHeight());
    }

    /**
     * The background drawable is rebuilt first, then the text is fitted to the new size.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        relativeViewhelper.sizeChanged(w, h);
        textAdjuster.adjustTextSize(this, w, h);
    }

    private void parseAttributeSet(AttributeSet attrs) {
        relativeViewhelper.parseAttributeSet(attrs);
        textAdjuster.parseAttributeSet(this, attrs);
    }

    /**
     * The framework constructor can call setPadding before this field is set, so the null check
     * skips that early call. Later calls go through the helper.
     */
    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        if(relativeViewhelper != null) {
            relativeViewhelper.setPadding(left,top,right,bottom);
        }
    }

}
