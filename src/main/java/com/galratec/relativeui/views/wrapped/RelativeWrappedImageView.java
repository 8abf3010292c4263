/*
 * Image view whose background and padding are managed by a helper. XML attributes are parsed into
 * it at construction, and each new width and height is passed to it after the platform has handled
 * the change. Padding set from outside is also routed through the helper instead of being applied
 * directly.
 */
package com.galratec.relativeui.views.wrapped;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.galratec.relativeui.drawables.DrawablesCreator;
import com.galratec.relativeui.views.RelativeViewHelper;

/**
 * Base image view.
 *
 * Handles setting a background {@link android.graphics.drawable.Drawable}
 * created by a {@link DrawablesCreator} when the size changes.
 */
public class RelativeWrappedImageView extends ImageView {

    /**
     * Writes padding through the platform method and bypasses the override below, so the helper's
     * own padding changes do not loop back into it.
     */
    private final RelativeViewHelper relativeViewhelper = new RelativeViewHelper(this, new RelativeViewHelper.PropertiesChanger() {
        @Override
        public void setPadding(int left, int top, int right, int bottom) {
            RelativeWrappedImageView.super.setPadding(left,top,right,bottom);
        }
    });

    public RelativeWrappedImageView(Context context) {
        super(context);
    }

    public RelativeWrappedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttributeSet(attrs);
    }

    public RelativeWrappedImageView(Context context, AttributeSet attrs, int defStyle) {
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
        // During the superclass constructor this field is not yet assigned, so padding requested
        // then is ignored instead of failing.
        if(relativeViewhelper != null) {
            relativeViewhelper.setPadding(left,top,right,bottom);
        }
    }

}
