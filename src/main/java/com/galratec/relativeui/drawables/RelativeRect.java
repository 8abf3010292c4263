/*
 * Stores a rectangle as fractions of a box and scales it to pixel coordinates for a given width
 * and height, after the mode has adjusted the box's sides.
 */
package com.galratec.relativeui.drawables;

import android.graphics.RectF;

public class RelativeRect {

	public static final int MODE_SIZE = 1;
	public static final int MODE_OF_WIDTH = 2;
	public static final int MODE_OF_HEIGHT = 3;
	public static final int MODE_OF_LOWER = 4;
	public static final int MODE_OF_GREATER = 5;

	private int mode;
    private float relativeLeft;
	private float relativeTop;
	private float relativeRight;
	private float relativeBottom;

	public RelativeRect(int mode, float l, float t, float r, float b) {
		this.mode = mode;
		relativeLeft = l;
		relativeTop = t;
		relativeRight = r;
		relativeBottom = b;
	}

	public RelativeRect(float l, float t, float r, float b) {
		this(MODE_SIZE, l, t, r, b);
	}
	
	/**
	 * Keeps the current mode; only the overload taking a RelativeRect copies the mode.
	 */
	public void set(float l, float t, float r, float b){
		relativeLeft = l;
		relativeTop = t;
		relativeRight = r;
		relativeBottom = b;
	}
	public void set(RelativeRect rs){
		this.mode = rs.mode;
		set(rs.relativeLeft,rs.relativeTop,rs.relativeRight,rs.relativeBottom);
	}

	public RectF getRect(float w, float h) {
		// The MODE_OF_* cases collapse the box to a square before scaling, while MODE_SIZE and
		// unknown modes keep w and h. Example: ofLower on 200x100 with fractions 0.1, 0.1, 0.9,
		// 0.9 gives (10, 10, 90, 90).
		switch (mode) {
		case MODE_OF_WIDTH:
			h = w;
			break;

		case MODE_OF_HEIGHT:
			w = h;
			break;

		case MODE_OF_LOWER: {
			float min = Math.min(w, h);
			h = min;
			w = min;
			break;
		}
		case MODE_OF_GREATER: {
			float max = Math.max(w, h);
			h = max;
			w = max;
			break;
		}
		}

		return new RectF(w * relativeLeft, h * relativeTop,
				w * relativeRight, h * relativeBottom);
	}

}
