/*
 * Declares the one call that builds a drawable for a view's current width and height.
 */
package com.galratec.relativeui.drawables;

import android.graphics.drawable.Drawable;

/**
 * Builds a drawable for a given size; views call it again whenever their size changes.
 */
public interface DrawablesCreator {
    Drawable createDrawable(int width, int height);
}
