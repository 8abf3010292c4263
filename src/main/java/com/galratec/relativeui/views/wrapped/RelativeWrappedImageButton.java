/*
 * Image button that hands its sizing to a shared helper. XML attributes go to the helper at
 * construction, each size change is forwarded so the helper can rebuild the background, and
 * outside padding requests go through it. The helper writes padding back through a callback that
 * calls the platform setPadding directly.
 */
package com.galratec.relativeui.views.wrapped;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.galratec.relativeui.drawables.DrawablesCreator;
import com.galratec.relativeui.views.RelativeViewHelper;

/**
 * Base image button.
 *
 * Handles setting a background {@link android.graphics.drawable.Drawable}
 * created by a {@link DrawablesCreator} when the size changes.
 */
public class RelativeWrappedImageButton extends ImageButton {

    /**
     * The callback calls super.setPadding and skips this class's override, so the helper can apply
     * padding without being routed back into itself.
     */
    private final RelativeViewHelper relativeViewhelper = new RelativeViewHelper(this, new RelativeViewHelper.PropertiesChanger() {
        @Override
        public void setPadding(int left, int top, int right, int bottom) {
            RelativeWrappedImageButton.super.setPadding(left,top,right,bottom);
        }
    });

    /**
     * No attribute set is given here, so the helper is never asked to parse one.
     */
    public RelativeWrappedImageButton(Context context) {
        super(context);
    }

    public RelativeWrappedImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttributeSet(attrs);
    }

    public RelativeWrappedImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        parseAttributeSet(attrs);
    }

    public void setOnSizeChangedBackgroundDrawableCreator( DrawablesCreator onSizeChangedDrawableCreator) {
        this.relativeViewhelper.setOnSizeChangedBackgroundDrawableCreator(onSizeChangedDrawableCreator);
    }

    public RelativeViewHelper getRelativeViewHelper() {
        return relativeViewhelper;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        relativeViewhelper.sizeChanged(w, h);
    }

    private void parseAttributeSet(AttributeSet attrs) {
        relativeViewhelper.parseAttributeSet(attrs);
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // Field initializers run after the superclass constructor. A setPadding call made during
        // that constructor therefore finds the helper null and is dropped.
        if(relativeViewhelper != null) {
            relativeViewhelper.setPadding(left,top,right,bottom);
        }
    }

}
