package com.galratec.relativeui.drawables.predefinied;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;

import com.galratec.relativeui.drawables.DrawablesCreator;
import com.galratec.relativeui.drawables.RelativeRect;
import com.galratec.relativeui.drawables.RelativeSize;

/**
 * Example creator that creates two rounded rectangle drawable,
 * the outer and inner one.
 */
public class OuterInnerRoundedRectangleRelativeDrawableCreator implements DrawablesCreator {
	private RelativeSize[] cornerRadius = new RelativeSize[] { new RelativeSize(0, 0) };
	private RelativeRect innerMargin = new RelativeRect(0, 0, 0, 0);
	private int outerColor = Color.BLACK;
	private int innerColor = Color.WHITE;
	
	private RoundedRectangleRelativeDrawablesCreator rrrdc = new RoundedRectangleRelativeDrawablesCreator();

	public void setCornerRadius(RelativeSize[] cornerRadius) {
		this.cornerRadius = cornerRadius;
	}

	/**
	 * Set the outer color (of the outer shape).
	 * 
	 * @param outerColor
	 */
	public void setOuterColor(int outerColor) {
		this.outerColor = outerColor;
	}

	/**
	 * Set the inner color (of the inner shape).
	 * 
	 * @param innerColor
	 */
	public void setInnerColor(int innerColor) {
		this.innerColor = innerColor;
	}

	/**
	 * Set the inner margin of the inner shape.
	 * 
	 * @param innerMargin
	 */
	public void setInnerMargin(RelativeRect innerMargin) {
		this.innerMargin = innerMargin;
	}

	@Override
	public Drawable createDrawable(int viewWidth, int viewHeight) {
		RectF innerPadding = innerMargin.getRect(viewWidth, viewHeight);
		
		// The average of the left and right insets is what each outer corner radius shrinks by
		// horizontally, so the inner corners follow the outer curve.
		float ipx = (innerPadding.left + innerPadding.right) / 2;
		float ipy = (innerPadding.top + innerPadding.bottom) / 2;
		
		RelativeSize[] tmpSizes = new RelativeSize[cornerRadius.length]; // don't
																			// manipulate
																			// actual
																			// size
		for (int i = 0; i < tmpSizes.length; i++) {
			tmpSizes[i] = new RelativeSize(1f, 1f);
			RelativeSize tmpSize = tmpSizes[i];
			
			float irw = 0f;
			float irh = 0f;
			
			// A zero view size leaves the inner radii at zero instead of dividing by a zero-sized
			// unit.
			if (viewWidth != 0 && viewHeight != 0) {
				tmpSize.set(cornerRadius[i]);
				tmpSize.set(1, 1);

				// Inner radius is the outer radius reduced by the average inset, clamped at zero.
				PointF tmp = tmpSize.getSize(viewWidth, viewHeight);

				PointF radius = cornerRadius[i].getSize(viewWidth, viewHeight);
				

				// Dividing by the size of a unit RelativeSize turns the pixel radius back into a
				// relative value. For example, an outer radius of 20 px with ipx 8 gives 12 px,
				// stored as 12 over the unit width.
				irw = (radius.x - ipx) / tmp.x;
				if (irw < 0) {
					irw = 0;
				}

				irh = (radius.y - ipy) / tmp.y;
				if (irh < 0) {
					irh = 0;
				}
			}

			tmpSize.set(irw, irh);
		}

		rrrdc.setColor(innerColor);
		rrrdc.setCornerRadius(tmpSizes);
		// The inner-colored shape, rounded with the reduced radii, is inset by the margin so the
		// outer shape shows around it.
		Drawable innerDrawable = rrrdc.createDrawable(viewWidth, viewHeight);
		
		
		Drawable insetInnerDrawable = new InsetDrawable(innerDrawable, (int) innerPadding.left,
				(int) innerPadding.top, (int) innerPadding.right, (int) innerPadding.bottom);
	
		rrrdc.setColor(outerColor);
		// The caller's own array is restored here because the same helper creator was just given
		// the temporary radii.
		rrrdc.setCornerRadius(cornerRadius);
		Drawable outerDrawable = rrrdc.createDrawable(viewWidth, viewHeight);
		

		// Layer order matters: the full-size outer-colored shape is drawn first and the inset
		// inner shape is drawn over it.
		Drawable lay = new LayerDrawable(new Drawable[] {
				outerDrawable,
				insetInnerDrawable, });
		
		return lay;
	}

}
