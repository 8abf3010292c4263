package com.galratec.relativeui.drawables.predefinied;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

import com.galratec.relativeui.drawables.DrawablesCreator;
import com.galratec.relativeui.drawables.RelativeSize;

/**
 * Example creator that creates a rounded rectangle drawable.
 */
public class RoundedRectangleRelativeDrawablesCreator implements DrawablesCreator {

	private RelativeSize[] cornerRadius = new RelativeSize[] { new RelativeSize(0, 0) };
	private int color = Color.BLACK;
	private RelativeSize padding = null;

	/**
	 * @param cornerRadius
	 *            If array length is one, the same rounding will be
	 *            applied to all corners. If array length is four, 1st RelativeSize corresponds to upper left corner,
	 *            2nd to upper right corner,
	 *            3rd to lower right corner and 4th to lower left corner.
	 *            Any other length gives no rounding.
	 */
	public void setCornerRadius(RelativeSize[] cornerRadius) {
		this.cornerRadius = cornerRadius;
	}

	/**
	 * Set the color of the rectangle.
	 * 
	 * @param color
	 */
	public void setColor(int color) {
		this.color = color;
	}

    /**
     * Set the padding relative size.
     * @param pad
     */
	public void setPadding(RelativeSize pad)
	{
		padding = pad;
	}

	@Override
	public Drawable createDrawable(final int viewWidth, final int viewHeight) {
		final RoundRectShape shape = new RoundRectShape(floatsFromCornerRadius(viewWidth, viewHeight), null, null);
		final ShapeDrawable d = new ShapeDrawable(shape);
		d.getPaint().setColor(color);

		if (padding != null) {
            PointF cr = padding.getSize(viewWidth, viewHeight);
            // Horizontal padding is applied to both left and right, and vertical padding to both
            // top and bottom.
            d.setPadding((int) cr.x, (int) cr.y, (int) cr.x, (int) cr.y);
        }
		
		// The intrinsic size is set to the view size the drawable was created for.
		d.setIntrinsicWidth(viewWidth);
		d.setIntrinsicHeight(viewHeight);

		return d;
	}

	private float[] floatsFromCornerRadius(final int viewWidth, final int viewHeight) {
		final float[] fs;

		if (cornerRadius != null) {
			if (cornerRadius.length == 1 || cornerRadius.length == 4) {

				if (cornerRadius.length == 1) {
					PointF cr = cornerRadius[0].getSize(viewWidth, viewHeight);

					// RoundRectShape takes x and y radius pairs per corner, starting at the top
					// left and going clockwise; each pair is filled as (x, y) from getSize.
					fs = new float[] { cr.x, cr.y, cr.x, cr.y, cr.x, cr.y, cr.x, cr.y };
				} else {
					PointF cr0 = cornerRadius[0].getSize(viewWidth, viewHeight);
					PointF cr1 = cornerRadius[1].getSize(viewWidth, viewHeight);
					PointF cr2 = cornerRadius[2].getSize(viewWidth, viewHeight);
					PointF cr3 = cornerRadius[3].getSize(viewWidth, viewHeight);

					fs = new float[] { cr0.x, cr0.y, cr1.x, cr1.y, cr2.x, cr2.y, cr3.x, cr3.y };
				}
			} else {
				// Lengths other than one or four give square corners instead of failing.
				fs = new float[] { 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f };
			}
		} else {
			// A null radius array also gives square corners.
			fs = new float[] { 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f };
		}

		return fs;
	}

}
