/*
 * Holds a width and height as fractions of a reference box and turns them into pixels in getSize,
 * with the mode choosing which side or sides act as the reference.
 */
package com.galratec.relativeui.drawables;

import android.graphics.PointF;

public class RelativeSize {
	public static final int MODE_SIZE = 1;
	public static final int MODE_OF_WIDTH = 2;
	public static final int MODE_OF_HEIGHT = 3;
	public static final int MODE_OF_LOWER = 4;
	public static final int MODE_OF_GREATER = 5;

	private int mode;
    private float relativeWidth;
	private float relativeHeight;

	public RelativeSize(int mode, float w, float h) {
		this.mode = mode;
		relativeWidth = w;
		relativeHeight = h;
	}

	public RelativeSize(float w, float h) {
		this(MODE_SIZE, w, h);
	}
	public void set(float w, float h){
		relativeWidth =w;
		relativeHeight=h;
	}
	public void set(RelativeSize rs){
		mode = rs.mode;
		relativeWidth =rs.relativeWidth;
		relativeHeight=rs.relativeHeight;
	}

	public PointF getSize(float w, float h) {
		PointF out;
		// The MODE_OF_* cases scale both fractions by one side; the default case, which covers
		// MODE_SIZE and unknown modes, scales each fraction by its own side. Example: ofWidth on
		// 300x100 with fractions 0.5, 0.2 gives (150, 60).
		switch (mode) {
		case MODE_OF_WIDTH:
			out = new PointF(w * relativeWidth, w * relativeHeight);
			break;

		case MODE_OF_HEIGHT:
			out = new PointF(h * relativeWidth, h * relativeHeight);
			break;

		case MODE_OF_LOWER: {
			float min = Math.min(w, h);
			out = new PointF(min * relativeWidth, min * relativeHeight);
			break;
		}
		case MODE_OF_GREATER: {
			float max = Math.max(w, h);
			out = new PointF(max * relativeWidth, max * relativeHeight);
			break;
		}
		default:
			out = new PointF(w * relativeWidth, h * relativeHeight);
		}

		return out;
	}

}
