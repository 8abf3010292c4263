/*
 * Computes thumb and track sizes from relative layout attributes, builds their drawables, and
 * positions and paints them on each draw. A change of drawable creator or content size runs a
 * cascade: the thumb is rebuilt, then the track, which may shrink by the thumb size, then the
 * foreground drawable, followed by an invalidate. The draw method centres the track, limits thumb
 * travel so the thumb stays inside the view, and saves the travel's offset and length. Touch
 * handling in the owning view reads those saved values to turn coordinates into progress.
 */
package com.galratec.relativeui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.View;

import com.galratec.relativeui.R;
import com.galratec.relativeui.drawables.DrawablesCreator;
import com.galratec.relativeui.drawables.DrawablesCreatorsFactory;

/**
 * A helper class for slider view
 */
final class RelativeSliderHelper {

    /**
     * Turns available width and height into a drawable size. The SIZE strategy scales each axis
     * independently. The two ratio strategies scale one axis and derive the other from it by
     * ratio.
     */
    private static class RelativeSizeResolver {
        private int sizeStrategy;
        private float relativeWidth;
        private float relativeHeight;
        private float ratio;

        {
            sizeStrategy = SIZE_STRATEGY_SIZE;
            relativeWidth = 1f;
            relativeHeight = 1f;
            ratio = 1f;
        }

        /**
         * Only attributes present in the array overwrite the fields, so absent ones keep the
         * defaults: SIZE strategy and factors of 1.
         */
        public void setFromTypedArray(TypedArray a,
                                      int id_sizeStrategy,
                                      int id_relativeWidth,
                                      int id_relativeHeight,
                                      int id_ratio) {
            if (a.hasValue(id_sizeStrategy)) {
                this.sizeStrategy = a.getInt(id_sizeStrategy, SIZE_STRATEGY_SIZE);
            }
            if (a.hasValue(id_relativeWidth)) {
                this.relativeWidth = a.getFloat(id_relativeWidth, 1f);
            }
            if (a.hasValue(id_relativeHeight)) {
                this.relativeHeight = a.getFloat(id_relativeHeight, 1f);
            }
            if (a.hasValue(id_ratio)) {
                this.ratio = a.getFloat(id_ratio, 1f);
            }
        }

        /**
         * With RATIO_BY_HEIGHT, ratio 2, relativeHeight 0.5 and available height 100, the width is
         * 2 * 50 = 100. Unknown strategy values fall through to the SIZE formula.
         */
        public float computeWidth(int availableWidth, int availableHeight) {
            float result;

            switch (sizeStrategy) {
                case SIZE_STRATEGY_RATIO_BY_HEIGHT:
                    result = ratio * (availableHeight * relativeHeight);
                    break;
                case SIZE_STRATEGY_SIZE:
                case SIZE_STRATEGY_RATIO_BY_WIDTH:
                default:
                    result = availableWidth * relativeWidth;
                    break;
            }

            return result;
        }

        public float computeHeight(int availableWidth, int availableHeight) {
            float result;

            switch (sizeStrategy) {
                case SIZE_STRATEGY_RATIO_BY_WIDTH:
                    // With RATIO_BY_WIDTH, ratio 0.5, relativeWidth 1 and available width 200, the
                    // height is 100.
                    result = ratio * (availableWidth * relativeWidth);
                    break;
                case SIZE_STRATEGY_SIZE:
                case SIZE_STRATEGY_RATIO_BY_HEIGHT:
                default:
                    result = availableHeight * relativeHeight;
                    break;
            }

            return result;
        }
    }

    private static final int SIZE_STRATEGY_SIZE = 1;
    private static final int SIZE_STRATEGY_RATIO_BY_WIDTH = 2;
    private static final int SIZE_STRATEGY_RATIO_BY_HEIGHT = 3;

    /**
     * Fallback creator that produces a plain white rectangle of the requested size; it is used
     * when the attributes define no track or thumb creator.
     */
    private static final DrawablesCreator mockDrawableCreator = new DrawablesCreator() {
        @Override
        public Drawable createDrawable(int width, int height) {
            RectShape rs = new RectShape();
            ShapeDrawable d = new ShapeDrawable(rs);
            d.getPaint().setColor(Color.WHITE);
            d.setIntrinsicWidth(width);
            d.setIntrinsicHeight(height);
            return d;
        }
    };

    public static final int ORIENTATION_HORIZONTAL = 1;
    public static final int ORIENTATION_VERTICAL = 2;

    private final View view;

    /**
     * A non-null thumb creator takes precedence over staticThumbDrawableId in
     * refreshThumbDrawable.
     */
    private DrawablesCreator onSizeChangedThumbDrawableCreator;
    private DrawablesCreator onSizeChangedProgressDrawableCreator;
    private DrawablesCreator onSizeChangedForegroundProgressDrawableCreator;
    /**
     * Resource id of a fixed thumb drawable; it is used only when the thumb creator is null.
     */
    private int staticThumbDrawableId;

    private RelativeSizeResolver thumbSizeResolver;
    private RelativeSizeResolver progressSizeResolver;
    private int sliderOrientation;
    private float sliderProgress;

    /**
     * When true, the thumb's length along the slider axis is taken off the track length, clamped
     * at 0.
     */
    private boolean progressDrawableSubtractsThumbSize;

    /**
     * Written by draw and read by the owning view's touch handling, so they reflect the most
     * recent frame.
     */
    private int computedProgressSize;
    private int computedProgressOffset;

    private Drawable thumbDrawable;
    private Drawable progressDrawable;

    private int thumbWidth;
    private int thumbHeight;
    private int progressWidth;
    private int progressHeight;

    /**
     * Cache for the foreground drawable and the size it was created with, which lets draw skip
     * recreation while the filled size stays the same.
     */
    private Drawable lastForegroundProgressDrawable;
    private int lastForegroundProgressWidth;
    private int lastForegroundProgressHeight;

    {
        onSizeChangedThumbDrawableCreator = null;
        onSizeChangedProgressDrawableCreator = null;
        onSizeChangedForegroundProgressDrawableCreator = null;
        staticThumbDrawableId = 0;

        thumbSizeResolver = new RelativeSizeResolver();
        progressSizeResolver = new RelativeSizeResolver();
        sliderOrientation = ORIENTATION_HORIZONTAL;
        sliderProgress = 0f;

        progressDrawableSubtractsThumbSize = false;

        computedProgressSize = 0;
        computedProgressOffset = 0;

        thumbWidth = 0;
        thumbHeight = 0;
        progressWidth = 0;
        progressHeight = 0;

        lastForegroundProgressDrawable = null;
        lastForegroundProgressWidth = 0;
        lastForegroundProgressHeight = 0;
    }

    public RelativeSliderHelper(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }

    /**
     * Get current slider progress value
     *
     * @return Slider progress value in range [0;1].
     * For example if vertical orientation is set up then 0 is bottom
     */
    public float getSliderProgress() {
        return sliderProgress;
    }

    public Drawable getThumbDrawable() {
        return thumbDrawable;
    }

    public Drawable getProgressDrawable() {
        return progressDrawable;
    }

    public int getSliderOrientation() {
        return sliderOrientation;
    }

    public void setSliderProgress(float sliderProgress) {
        this.sliderProgress = sliderProgress;
    }

    public boolean getProgressDrawableSubtractsThumbSize() {
        return progressDrawableSubtractsThumbSize;
    }

    /**
     * Sets object with onSizeChanged callback that define the thumb drawable
     * with assigned new size
     *
     * @param creator New drawable creator
     */
    public void setOnSizeChangedThumbDrawableCreator(DrawablesCreator creator) {
        onSizeChangedThumbDrawableCreator = creator;
        // These setters size drawables from the view's full width and height; contentSizeChanged
        // later replaces them with content-area sizes.
        refreshThumbDrawable(view.getWidth(), view.getHeight());
    }

    public void setOnSizeChangedProgressDrawableCreator(DrawablesCreator creator) {
        onSizeChangedProgressDrawableCreator = creator;
        refreshProgressDrawable(view.getWidth(), view.getHeight());
    }

    /**
     * Sets object with onSizeChanged callback that define the foreground progress drawable
     * (all progress that alrady passed) with assigned new size
     *
     * @param creator New drawable creator
     */
    public void setOnSizeChangedForegroundProgressDrawableCreator(DrawablesCreator creator) {
        onSizeChangedForegroundProgressDrawableCreator = creator;
        refreshForegroundProgressDrawable();
    }

    /**
     * Creators are set foreground first, then track, then thumb. Because each setter refreshes its
     * own drawable and everything after it in the cascade, the thumb step at the end rebuilds all
     * three with the final settings.
     */
    public void parseAttributeSet(AttributeSet set) {
        Context ctx = view.getContext();

        final TypedArray a = ctx.obtainStyledAttributes(set, R.styleable.HxRelativeSlider, 0, 0);
        if (a.hasValue(R.styleable.HxRelativeSlider_hxr_sliderOrientation)) {
            this.sliderOrientation = a.getInt(R.styleable.HxRelativeSlider_hxr_sliderOrientation, ORIENTATION_HORIZONTAL);
        }

        if (a.hasValue(R.styleable.HxRelativeSlider_hxr_sliderProgress)) {
            this.sliderProgress = a.getFloat(R.styleable.HxRelativeSlider_hxr_sliderProgress, sliderProgress);
        }

        if (a.hasValue(R.styleable.HxRelativeSlider_hxr_progressDrawableSubtractsThumbSize)) {
            this.progressDrawableSubtractsThumbSize = a.getBoolean(R.styleable.HxRelativeSlider_hxr_progressDrawableSubtractsThumbSize, progressDrawableSubtractsThumbSize);
        }

        progressSizeResolver.setFromTypedArray(a,
                R.styleable.HxRelativeSlider_hxr_progressDrawableRelativeSizeStrategy,
                R.styleable.HxRelativeSlider_hxr_progressDrawableRelativeWidth,
                R.styleable.HxRelativeSlider_hxr_progressDrawableRelativeHeight,
                R.styleable.HxRelativeSlider_hxr_progressDrawableRelativeSizeRatio);

        thumbSizeResolver.setFromTypedArray(a,
                R.styleable.HxRelativeSlider_hxr_thumbDrawableRelativeSizeStrategy,
                R.styleable.HxRelativeSlider_hxr_thumbDrawableRelativeWidth,
                R.styleable.HxRelativeSlider_hxr_thumbDrawableRelativeHeight,
                R.styleable.HxRelativeSlider_hxr_thumbDrawableRelativeSizeRatio);

        if (a.hasValue(R.styleable.HxRelativeSlider_hxr_foregroundProgressDrawablesCreator)) {
            setOnSizeChangedForegroundProgressDrawableCreator(
                    DrawablesCreatorsFactory.fromTypedArray(view.getContext(),
                            a, R.styleable.HxRelativeSlider_hxr_foregroundProgressDrawablesCreator));
        }

        //progress should always be non-null (although it may be empty one due the lack of definitions)
        if (a.hasValue(R.styleable.HxRelativeSlider_hxr_progressDrawablesCreator)) {
            setOnSizeChangedProgressDrawableCreator(
                    DrawablesCreatorsFactory.fromTypedArray(view.getContext(),
                            a, R.styleable.HxRelativeSlider_hxr_progressDrawablesCreator));
        } else {
            // The track always gets a creator, the mock one if none is declared, so
            // progressDrawable is non-null after parsing.
            setOnSizeChangedProgressDrawableCreator(mockDrawableCreator);
        }

        //thumb could be either static drawable or the one from creator
        if (a.hasValue(R.styleable.HxRelativeSlider_hxr_thumbDrawablesCreator)) {
            setOnSizeChangedThumbDrawableCreator(
                    DrawablesCreatorsFactory.fromTypedArray(view.getContext(),
                            a, R.styleable.HxRelativeSlider_hxr_thumbDrawablesCreator));
        } else if (a.hasValue(R.styleable.HxRelativeSlider_hxr_thumbStaticDrawable)) {
            // A static id of 0 cannot be loaded, so the mock creator is used instead; otherwise
            // the creator is cleared so the resource id takes effect.
            staticThumbDrawableId = a.getResourceId(R.styleable.HxRelativeSlider_hxr_thumbStaticDrawable, 0);
            setOnSizeChangedThumbDrawableCreator(staticThumbDrawableId != 0 ? null : mockDrawableCreator);
        } else {
            setOnSizeChangedThumbDrawableCreator(mockDrawableCreator);
        }

        a.recycle();
    }

    public int getComputedProgressSize() {
        return computedProgressSize;
    }

    public int getComputedProgressOffset() {
        return computedProgressOffset;
    }

    /**
     * Starting at the thumb refreshes all drawables, because each refresh calls the next one.
     */
    public void contentSizeChanged(int availableWidth, int availableHeight) {
        refreshThumbDrawable(availableWidth, availableHeight);
    }

    private void refreshThumbDrawable(int vWidth, int vHeight) {
        // Sizes are truncated to int. Even a static thumb drawable is later bounded to this
        // computed size.
        thumbWidth = (int) thumbSizeResolver.computeWidth(vWidth, vHeight);
        thumbHeight = (int) thumbSizeResolver.computeHeight(vWidth, vHeight);
        if (onSizeChangedThumbDrawableCreator != null) {
            thumbDrawable = onSizeChangedThumbDrawableCreator.createDrawable(thumbWidth, thumbHeight);
        } else if (staticThumbDrawableId != 0) {
            thumbDrawable = getView().getResources().getDrawable(staticThumbDrawableId);
        } else {
            thumbDrawable = null;
        }

        // The track comes after the thumb because its size may subtract thumbWidth or thumbHeight.
        refreshProgressDrawable(vWidth, vHeight);
    }

    private void refreshProgressDrawable(int vWidth, int vHeight) {
        progressWidth = (int) progressSizeResolver.computeWidth(vWidth, vHeight);
        progressHeight = (int) progressSizeResolver.computeHeight(vWidth, vHeight);

        boolean progressSubtractsThumbSize = getProgressDrawableSubtractsThumbSize();
        if (getSliderOrientation() == ORIENTATION_VERTICAL) {
            // Only the axis of travel is reduced: a horizontal track 300 wide with a 40-wide thumb
            // and subtraction enabled becomes 260.
            progressHeight = Math.max(progressHeight - (progressSubtractsThumbSize ? thumbHeight : 0), 0);
        } else {
            progressWidth = Math.max(progressWidth - (progressSubtractsThumbSize ? thumbWidth : 0), 0);
        }

        if (onSizeChangedProgressDrawableCreator != null) {
            progressDrawable = onSizeChangedProgressDrawableCreator.createDrawable(progressWidth, progressHeight);
        } else {
            progressDrawable = null;
        }

        refreshForegroundProgressDrawable();
    }

    private void refreshForegroundProgressDrawable() {
        createForegroundProgressDrawable(true);
        // Redraws after any drawable change, because draw reads all of these fields.
        view.invalidate();
    }

    /*
     * forceNew is used because it should be recreated on size changes
     * instead of each frame draw
     */
    private void createForegroundProgressDrawable(boolean forceNew) {
        // forceNew is true from the refresh cascade, so size changes rebuild the drawable even
        // when its dimensions match, and false from draw.
        if (onSizeChangedForegroundProgressDrawableCreator != null) {
            int nWidth, nHeight;

            //creating drawable with correct size accordingly to progress value
            if (getSliderOrientation() == ORIENTATION_VERTICAL) {
                nWidth = progressWidth;
                // The filled part grows along the slider axis only: height 200 at progress 0.25
                // gives 50.
                nHeight = (int) (progressHeight * sliderProgress);
            } else {
                // Truncation lets small progress changes reuse the cache: width 200 at 0.5 and at
                // 0.502 both give 100.
                nWidth = (int) (progressWidth * sliderProgress);
                nHeight = progressHeight;
            }

            //if it's time for new foreground drawable then or forced to do creation
            if (lastForegroundProgressDrawable == null ||
                    nWidth != lastForegroundProgressWidth ||
                    nHeight != lastForegroundProgressHeight ||
                    forceNew) {
                // A new drawable is created only when forced, when none exists yet, or when the
                // truncated size differs from the cached one.
                lastForegroundProgressDrawable =
                        onSizeChangedForegroundProgressDrawableCreator.createDrawable(nWidth, nHeight);
                lastForegroundProgressWidth = nWidth;
                lastForegroundProgressHeight = nHeight;
            }
        } else {
            // Without a creator, the cache is cleared so draw paints no foreground.
            lastForegroundProgressDrawable = null;
            lastForegroundProgressWidth = 0;
            lastForegroundProgressHeight = 0;
        }
    }

    public void draw(Canvas canvas, int vWidth, int vHeight) {
        // Nothing is drawn unless both the thumb and the track exist; otherwise the else branch
        // zeroes the saved touch values.
        if (thumbDrawable != null && progressDrawable != null) {
            // Centres the track in the view; odd differences round down through integer division.
            int progressX = (vWidth - progressWidth) / 2;
            int progressY = (vHeight - progressHeight) / 2;

            boolean isVertical = getSliderOrientation() == ORIENTATION_VERTICAL;
            int thumbPosition;
            int thumbPositionOffset;

            //Progress size is the size to which thumb should be forced
            int progressSize, forcedProgressSize;
            if (isVertical) {
                progressSize = progressHeight;
                // Travel is capped at the view length minus the thumb length, so a thumb centred
                // at either end stays inside the view.
                forcedProgressSize = vHeight - thumbHeight;
            } else {
                progressSize = progressWidth;
                forcedProgressSize = vWidth - thumbWidth;
            }

            progressSize = progressSize < 0 ? 0 : progressSize;
            int unforcedProgressSize = progressSize;
            if (progressSize > forcedProgressSize) {
                // When the cap applies, the thumb travels a shorter span centred inside the track.
                progressSize = forcedProgressSize;
            }

            // The span stored in computedProgressSize is the capped one, so touch positions map
            // onto the same range the thumb moves over.
            float progressProgress = getSliderProgress();

            //saving computed progress size (used by touch event)
            computedProgressSize = progressSize;

            // View width 300, thumb 40, track 280: the cap is 260, the offset is (280 - 260) / 2 =
            // 10, progressX is 10, and travel starts at 20.
            thumbPositionOffset = (unforcedProgressSize - progressSize) / 2;
            if (isVertical) {
                // Measured up from the bottom of the travel span so progress 1 is at the top, then
                // shifted by half the thumb height to centre it.
                thumbPosition = (int) (progressY + thumbPositionOffset +
                        progressSize - progressSize * progressProgress) - (thumbHeight / 2);
            } else {
                // With the numbers above and progress 0.5: 10 + 10 + 130 - 20 = 130, so the thumb
                // spans 130 to 170 with its centre at 150.
                thumbPosition = (int) (progressX + thumbPositionOffset +
                        progressSize * progressProgress) - (thumbWidth / 2);
            }

            if (isVertical) {
                progressDrawable.setBounds(
                        progressX,
                        progressY,
                        progressX + progressWidth,
                        progressY + progressHeight);

                computedProgressOffset = progressY + thumbPositionOffset;
            } else {
                progressDrawable.setBounds(
                        progressX,
                        progressY,
                        progressX + progressWidth,
                        progressY + progressHeight
                );

                // Here it is 20, so a touch at x = 150 maps back to (150 - 20) / 260 = 0.5.
                computedProgressOffset = progressX + thumbPositionOffset;
            }

            progressDrawable.draw(canvas);

            // Reuses the cached foreground unless the filled size has changed since the last
            // frame.
            createForegroundProgressDrawable(false);
            if (lastForegroundProgressDrawable != null) {
                // Anchored at the bottom-left of the track, so a vertical foreground grows up from
                // the bottom with the thumb.
                lastForegroundProgressDrawable.setBounds(
                        progressX,
                        progressY + progressHeight - lastForegroundProgressHeight,
                        progressX + lastForegroundProgressWidth,
                        progressY + progressHeight
                );
                lastForegroundProgressDrawable.draw(canvas);
            }

            // The thumb is centred across the slider axis and placed along it at thumbPosition.
            if (isVertical) {
                thumbDrawable.setBounds(
                        (vWidth - thumbWidth) / 2,
                        thumbPosition,
                        (vWidth - thumbWidth) / 2 + thumbWidth,
                        thumbPosition + thumbHeight
                );
            } else {
                thumbDrawable.setBounds(
                        thumbPosition,
                        (vHeight - thumbHeight) / 2,
                        thumbPosition + thumbWidth,
                        (vHeight - thumbHeight) / 2 + thumbHeight
                );
            }
            thumbDrawable.draw(canvas);
        } else {
            // Zeroing the size makes touch handling report progress 0 while nothing is drawn.
            computedProgressSize = 0;
            computedProgressOffset = 0;
        }
    }

}
