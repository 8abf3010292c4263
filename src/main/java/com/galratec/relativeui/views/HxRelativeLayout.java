/*
 * Lays out children at positions and sizes given as fractions of the layout's own width and
 * height, read from LayoutParams built in code or from XML attributes. onLayout walks the children
 * in order and keeps the previous child's right and bottom edges, so a child can start where the
 * last one ended or stretch to the far edge. An optional fit ratio shrinks a box to an aspect
 * ratio and shifts it by its gravity flags. Padding and size-dependent work go to a
 * RelativeViewHelper, which receives every setPadding call and applies it back through
 * super.setPadding, and which is told each new size in onSizeChanged.
 */
package com.galratec.relativeui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.galratec.relativeui.R;
import com.galratec.relativeui.drawables.DrawablesCreator;

import java.text.NumberFormat;
import java.util.Locale;

public class HxRelativeLayout extends ViewGroup {

	/**
	 * The changer lets the helper reach ViewGroup's own setPadding, because this class's override
	 * forwards to the helper and calling it again would loop back.
	 */
	private final RelativeViewHelper relativeViewhelper = new RelativeViewHelper(this,
			new RelativeViewHelper.PropertiesChanger() {
				@Override
				public void setPadding(int left, int top, int right, int bottom) {
					HxRelativeLayout.super.setPadding(left, top, right, bottom);
				}
			});

	public HxRelativeLayout(Context context) {
		super(context);
	}

	public HxRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		parseAttributeSet(attrs);
	}

	public HxRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		parseAttributeSet(attrs);
	}

	/**
	 * Computes the box onLayout would give a child from its fractions and fit ratio, but without
	 * the placeAsNext offsets or takeRemaining sizes, and writes it into outRect.
	 */
	protected static void getRectFromLayoutParams(View child, RectF outRect, int width, int height) {
		LayoutParams lp = (LayoutParams) child.getLayoutParams();
		float rx = lp.relativeX * width;
		float ry = lp.relativeY * height;

		float rw = lp.relativeWidth * width;
		float rh = lp.relativeHeight * height;

		// A fit ratio of zero or a zero height gives the child zero width.
		if (lp.scaleType == LayoutParams.SCALE_TYPE_FIT_RATIO) {
			float desiredRatio = lp.fitRatio;
			if (desiredRatio == 0 || rh == 0) {
				// No scaling can be done
				rw = 0;
			} else {
				float ratio = rw / rh;
				if (ratio > desiredRatio) {
					float oldW = rw;
					rw = rh * desiredRatio;

					// Gravity is a bit set; right is checked before left, so a value with both
					// flags aligns right.
					if ((lp.scaleGravity & LayoutParams.SCALE_GRAVITY_RIGHT) != 0)
						rx += (oldW - rw);
					else if ((lp.scaleGravity & LayoutParams.SCALE_GRAVITY_LEFT) == 0)
						rx += (oldW - rw) / 2;

				} else if (ratio < desiredRatio) {
					float oldH = rh;
					rh = rw / desiredRatio;

					if ((lp.scaleGravity & LayoutParams.SCALE_GRAVITY_BOTTOM) != 0)
						ry += (oldH - rh);
					else if ((lp.scaleGravity & LayoutParams.SCALE_GRAVITY_TOP) == 0)
						ry += (oldH - rh) / 2;
				}

			}
		}

		outRect.set(rx, ry, rx + rw, ry + rh);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		int count = getChildCount();

		int width = r - l;
		int height = b - t;

		// Edges of the previously placed child, in child order; they start at zero, so for the
		// first child the next and remaining options measure from the layout's origin.
		int lastRight = 0, lastBottom = 0;

		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);

			LayoutParams lp = (LayoutParams) child.getLayoutParams();

			// With placeAsNext the fraction is added on top of the previous child's edge, so
			// relativeX acts as a gap rather than a position.
			float rx = (lp.placeAsNextHorizontal ? lastRight : 0) + lp.relativeX * width;
			float ry = (lp.placeAsNextVertical ? lastBottom : 0) + lp.relativeY * height;

			float rw = lp.relativeWidth * width;
			float rh = lp.relativeHeight * height;

			// Example: a 200 by 100 box with fitRatio 1 has ratio 2, so the width shrinks to 100;
			// with no horizontal gravity x moves by 50 to center it, with the right flag by 100,
			// and with the left flag not at all.
			if (lp.scaleType == LayoutParams.SCALE_TYPE_FIT_RATIO) {
				float desiredRatio = lp.fitRatio;
				if (desiredRatio == 0 || rh == 0) {
					// No scaling can be done
					rw = 0;
				} else {
					float ratio = rw / rh;
					if (ratio > desiredRatio) {
						float oldW = rw;
						rw = rh * desiredRatio;

						if ((lp.scaleGravity & LayoutParams.SCALE_GRAVITY_RIGHT) != 0)
							rx += (oldW - rw);
						else if ((lp.scaleGravity & LayoutParams.SCALE_GRAVITY_LEFT) == 0)
							rx += (oldW - rw) / 2;

					} else if (ratio < desiredRatio) {
						float oldH = rh;
						rh = rw / desiredRatio;

						if ((lp.scaleGravity & LayoutParams.SCALE_GRAVITY_BOTTOM) != 0)
							ry += (oldH - rh);
						else if ((lp.scaleGravity & LayoutParams.SCALE_GRAVITY_TOP) == 0)
							ry += (oldH - rh) / 2;
					}

				}
			}

			// takeRemaining replaces the computed size, fit-ratio result included, with the
			// distance from the previous child's edge to the layout's edge, not from this child's
			// own x; negatives clamp to zero. Example: width 300 and a previous right edge of 120
			// give 180.
			int rw_i = Math.max(0, lp.takeRemainingHorizontal ? (width - lastRight) : (int) rw);
			int rh_i = Math.max(0, lp.takeRemainingVertical ? (height - lastBottom) : (int) rh);

			child.measure(MeasureSpec.makeMeasureSpec(rw_i, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(rh_i, MeasureSpec.EXACTLY));

			int rx_i = (int) rx;
			int ry_i = (int) ry;

			// Edges come from the truncated ints, so the next child chains onto the pixels this
			// one actually got.
			lastRight = rx_i + rw_i;
			lastBottom = ry_i + rh_i;

			child.layout(rx_i, ry_i, lastRight, lastBottom);
		}
	}

	/**
	 * When this returns false, ViewGroup converts the params through
	 * generateLayoutParams(ViewGroup.LayoutParams).
	 */
	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	/**
	 * The default fills the whole layout: origin at zero, full width and height.
	 */
	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(0, 0, 1, 1);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	/**
	 * The passed params are not copied; the child gets the full-size default.
	 */
	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(0, 0, 1, 1);
	}

	public void setOnSizeChangedBackgroundDrawableCreator(DrawablesCreator onSizeChangedDrawableCreator) {
		relativeViewhelper.setOnSizeChangedBackgroundDrawableCreator(onSizeChangedDrawableCreator);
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
		// Field initializers run only after the superclass constructor returns, so a setPadding
		// call made during it sees a null helper and is skipped.
		if (relativeViewhelper != null) {
			relativeViewhelper.setPadding(left, top, right, bottom);
		}
	}

	/**
	 * Uses US number formatting, so the decimal separator is a dot whatever the device locale. One
	 * number sets all four sides, four set left, top, right and bottom, and any other count
	 * returns null. NumberFormat.parse throws on text that does not start with a number.
	 */
	private static RectF fromString(String s) throws Throwable {
		String[] parts = s.trim().split("\\s+");

		RectF f;
		NumberFormat nf = NumberFormat.getInstance(Locale.US);

		if (parts.length == 1) {
			float value = nf.parse(parts[0]).floatValue();
			f = new RectF(value, value, value, value);
		} else if (parts.length == 4) {

			float l = nf.parse(parts[0]).floatValue();
			float t = nf.parse(parts[1]).floatValue();
			float r = nf.parse(parts[2]).floatValue();
			float b = nf.parse(parts[3]).floatValue();

			f = new RectF(l, t, r, b);
		} else {
			f = null;
		}

		return f;
	}

	/**
	 * Positions and sizes are fractions of the parent, so 0.5 means half its width or height; the
	 * base class's pixel width and height are not read by the layout code here.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {

		public static final int SCALE_TYPE_NONE = 1;

		public static final int SCALE_TYPE_FIT_RATIO = 2;

		/**
		 * Gravity values are bit flags, one per side, meant to be combined; when neither flag of
		 * the shrunk axis is set, the box is centered on that axis.
		 */
		public static final int SCALE_GRAVITY_LEFT = 1;

		public static final int SCALE_GRAVITY_RIGHT = 2;

		public static final int SCALE_GRAVITY_TOP = 4;

		public static final int SCALE_GRAVITY_BOTTOM = 8;

		float relativeX = 0, relativeY = 0, relativeWidth = 1, relativeHeight = 1;

		int scaleType = SCALE_TYPE_NONE;

		int scaleGravity = 0;

		float fitRatio = 1f;

		boolean placeAsNextVertical = false, placeAsNextHorizontal = false, takeRemainingVertical = false,
				takeRemainingHorizontal = false;

		public LayoutParams(float x, float y, float w, float h) {
			super(0, 0);

			relativeX = x;
			relativeY = y;
			relativeWidth = w;
			relativeHeight = h;
		}

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);

			TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.HxRelativeLayout_LayoutParams);

			try {
				scaleType = ta.getInt(
						R.styleable.HxRelativeLayout_LayoutParams_hxr_layout_scaleType, SCALE_TYPE_NONE);

				scaleGravity = ta.getInt(
						R.styleable.HxRelativeLayout_LayoutParams_hxr_layout_scaleGravity, 0);

				fitRatio = ta.getFloat(
						R.styleable.HxRelativeLayout_LayoutParams_hxr_layout_fitRatio, 1f);

				relativeX = ta.getFloat(
						R.styleable.HxRelativeLayout_LayoutParams_hxr_layout_relativeX, 0f);
				relativeY = ta.getFloat(
						R.styleable.HxRelativeLayout_LayoutParams_hxr_layout_relativeY, 0f);

				relativeWidth = ta.getFloat(
						R.styleable.HxRelativeLayout_LayoutParams_hxr_layout_relativeWidth, 1f);

				relativeHeight = ta.getFloat(
						R.styleable.HxRelativeLayout_LayoutParams_hxr_layout_relativeHeight, 1f);

				placeAsNextVertical = ta.getBoolean(R.styleable.HxRelativeLayout_LayoutParams_hxr_layout_placeAsNextVertical,
						false);
				placeAsNextHorizontal = ta.getBoolean(R.styleable.HxRelativeLayout_LayoutParams_hxr_layout_placeAsNextHorizontal,
						false);

				takeRemainingVertical = ta.getBoolean(R.styleable.HxRelativeLayout_LayoutParams_hxr_layout_takeRemainingVertical,
						false);
				takeRemainingHorizontal = ta.getBoolean(
						R.styleable.HxRelativeLayout_LayoutParams_hxr_layout_takeRemainingHorizontal, false);

				// relativeBounds is read last, so when present it overrides the four separate
				// fractions. Its right and bottom become sizes, so "0.1 0.2 0.6 0.7" gives x 0.1,
				// y 0.2, width 0.5 and height 0.5.
				if (ta.hasValue(R.styleable.HxRelativeLayout_LayoutParams_hxr_layout_relativeBounds)) {

					String s = ta.getString(R.styleable.HxRelativeLayout_LayoutParams_hxr_layout_relativeBounds);
					// A parse error, or a part count other than one or four, ends in this catch,
					// which logs and keeps the values read above.
					try {
						RectF r = fromString(s);
						relativeX = r.left;
						relativeY = r.top;

						relativeWidth = r.right - r.left;
						relativeHeight = r.bottom - r.top;
					} catch (Throwable e) {
						Log.w(RelativeViewHelper.class.getSimpleName(), e);
					}
				}

			} finally {
				// Recycled in finally so the typed array is released even if a read throws.
				ta.recycle();
			}

		}

		public void setFitRatio(float fitRatio) {
			this.fitRatio = fitRatio;
		}

		public void setScaleType(int scaleType) {
			this.scaleType = scaleType;
		}

	}
}
