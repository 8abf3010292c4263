/*
 * Places the visible children one after another in a row, or in a column when the orientation
 * attribute is 1, spreading the unused space evenly. A first pass works out each child's size from
 * its fractions, takeRemaining flags and fit ratio and sums the sizes. A second pass gives each
 * child an equal share of the leftover along the main axis, half before and half after it, and
 * centers it on the other axis. Offsets, placeAsNext and scale gravity from the params are not
 * used.
 */
package com.galratec.relativeui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.galratec.relativeui.R;

/**
 * LinearLayout-like layout that places visible children in a row or column,
 * spreading the remaining space evenly around them.
 */
public class HxRelativeLinearLayout extends HxRelativeLayout {

	private static final int ORIENTATION_HORIZONTAL = 0;
	private static final int ORIENTATION_VERTICAL = 1;

	private int orientation = ORIENTATION_HORIZONTAL;

	public HxRelativeLinearLayout(Context context) {
		super(context);
	}

	/**
	 * Each class's parseAttributeSet is private, so the superclass constructor runs its own and
	 * this one then reads the orientation.
	 */
	public HxRelativeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		parseAttributeSet(attrs);
	}

	public HxRelativeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		parseAttributeSet(attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		final int count = getChildCount();

		// Any orientation value other than vertical counts as horizontal.
		boolean isHorizontal = orientation != ORIENTATION_VERTICAL;

		int width = r - l;
		int height = b - t;

		int totalWidth = 0;
		int totalHeight = 0;

		int visibleCount = 0;

		// Indexed by child index; GONE children leave a null slot, so both passes must skip the
		// same children.
		Computed[] computedSizes = new Computed[count];

		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);

			if (child.getVisibility() == View.GONE)
				continue;

			LayoutParams lp = (LayoutParams) child.getLayoutParams();

			int rw = (int) (width * lp.relativeWidth);
			int rh = (int) (height * lp.relativeHeight);

			// The remaining size is measured from the summed sizes of the earlier visible
			// children, on both axes whatever the orientation.
			if (lp.takeRemainingHorizontal) {
				rw = Math.max(0, (width - totalWidth));
			}
			if (lp.takeRemainingVertical) {
				rh = Math.max(0, (height - totalHeight));
			}

			if (lp.scaleType == LayoutParams.SCALE_TYPE_FIT_RATIO) {
				float desiredRatio = lp.fitRatio;
				if (desiredRatio == 0 || rh == 0) {
					// No scaling can be done
					rw = 0;
				} else {
					// The fit ratio only shrinks one side, truncating to whole pixels, with no
					// gravity shift, since the second pass does the placing.
					float ratio = (float) rw / (float) rh;

					if (ratio > desiredRatio) {
						rw = (int) (rh * desiredRatio);

					} else if (ratio < desiredRatio) {
						rh = (int) (rw / desiredRatio);

					}

				}
			}

			totalWidth += rw;
			totalHeight += rh;

			computedSizes[i] = new Computed(rw, rh);
			visibleCount++;
		}

		int leftWidth = width - totalWidth;
		if (leftWidth < 0)
			leftWidth = 0;

		int leftHeight = height - totalHeight;
		if (leftHeight < 0)
			leftHeight = 0;

		float space = 0;

		// Example: width 300 and three children 60 wide leave 120, so space is 40; the children
		// start at 20, 120 and 220, leaving 20 at each end and 40 between them.
		if (visibleCount > 0) {
			if (isHorizontal) {
				space = (float) leftWidth / (float) visibleCount;
			} else {
				space = (float) leftHeight / (float) visibleCount;
			}
		}

		float spaceBy2 = space * 0.5f;

		float currentX = 0, currentY = 0;

		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);

			if (child.getVisibility() == View.GONE)
				continue;

			LayoutParams lp = (LayoutParams) child.getLayoutParams();

			Computed cSize = computedSizes[i];

			int rw = cSize.width;
			int rh = cSize.height;

			float frx, fry;

			if (isHorizontal) {

				frx = currentX + spaceBy2;
				// Cross-axis centering uses integer division and goes negative when the child is
				// larger than the layout.
				fry = ((height - rh) / 2) + 0;

				currentX += cSize.width + space;

			} else {
				frx = ((width - rw) / 2) + 0;
				fry = currentY + spaceBy2;

				currentY += cSize.height + space;
			}

			int rx = (int) frx;
			int ry = (int) fry;

			child.measure(MeasureSpec.makeMeasureSpec(rw, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(rh, MeasureSpec.EXACTLY));

			int right = rx + rw;
			int bottom = ry + rh;

			child.layout(rx, ry, right, bottom);
		}

	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(0, 0, 1, 1);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(0, 0, 1, 1);
	}

	private void parseAttributeSet(AttributeSet attrs) {
		TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.HxRelativeLinearLayout, 0, 0);

		orientation = ta.getInt(R.styleable.HxRelativeLinearLayout_hxr_orientation, ORIENTATION_HORIZONTAL);

		ta.recycle();
	}

	/**
	 * Holds the sizes from the first pass for use in the second.
	 */
	private class Computed {
		final int width, height;

		public Computed(int width, int height) {
			this.width = width;
			this.height = height;
		}

	}
}
