/*
 * Plain view whose only content is a background the helper rebuilds on size changes, with padding
 * routed through the same helper. Every constructor clears the will-not-draw flag. The two
 * constructors that take attributes also pass them to the helper.
 */
package com.galratec.relativeui.views.wrapped;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.galratec.relativeui.drawables.DrawablesCreator;
import com.galratec.relativeui.views.RelativeViewHelper;

/**
 * Base view.
 *
 * Acts much like the {@link RelativeWrappedImageView} in that it sets
 * a background {@link android.graphics.drawable.Drawable} created by a
 * {@link DrawablesCreator} when the size changes.
 *
 */
public class RelativeWrappedView extends View {

    /**
     * Uses the platform setPadding, so the helper's writes skip the override and do not recurse.
     */
    private final RelativeViewHelper relativeViewhelper = new RelativeViewHelper(this, new RelativeViewHelper.PropertiesChanger() {
        @Override
        public void setPadding(int left, int top, int right, int bottom) {
            RelativeWrappedView.super.setPadding(left,top,right,bottom);
        }
    });


    public RelativeWrappedView(Context context) {
        super(context);
        // Clears the will-not-draw flag so the framework does not skip drawing this view.
        setWillNotDraw(false);
    }

    public RelativeWrappedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        parseAttributeSet(attrs);
    }

    public RelativeWrappedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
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
        // Forwarded after the platform handles the change, so the helper can rebuild the
        // background for the new width and height.
        relativeViewhelper.sizeChanged(w, h);
    }

    private void parseAttributeSet(AttributeSet attrs) {
        relativeViewhelper.parseAttributeSet(attrs);
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // Before field initialization finishes, as in a call from the superclass constructor, the
        // helper is null and the padding request is ignored.
        if(relativeViewhelper != null) {
            relativeViewhelper.setPadding(left,top,right,bottom);
        }
    }

}
