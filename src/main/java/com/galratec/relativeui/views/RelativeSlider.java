/*
 * Turns touch and programmatic input into a clamped progress value and hands layout and drawing to
 * a RelativeSliderHelper. Touch coordinates become a fraction using the track offset and length
 * that the helper saved during its last draw. Every progress change passes through setProgress,
 * which clamps the value and may snap it to steps, and then through internal_setProgress, which
 * stores it in the helper, schedules a redraw and notifies the changed listener. Size changes pass
 * the content area to the helper so it can rebuild its drawables before the next draw.
 */
package com.galratec.relativeui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.galratec.relativeui.drawables.DrawablesCreator;
import com.galratec.relativeui.views.wrapped.RelativeWrappedView;

/**
 * Slider view with relative size
 * support
 */
public class RelativeSlider extends RelativeWrappedView {

    /**
     * Holds the progress value and all drawables, so getProgress and drawing read the same state
     * that touch handling writes.
     */
    private final RelativeSliderHelper relativeSliderHelper = new RelativeSliderHelper(this);
    /**
     * Values below 2, including this default, leave progress continuous; setProgress only snaps
     * when steps is greater than 1.
     */
    private int steps = -1;

    private OnSliderProgressChangedListener onSliderProgressChangedListener;
    private OnSliderProgressStartedChangingListner onSliderProgressStartedChangingListner;
    private OnSliderProgressEndedChangingListner onSliderProgressEndedChangingListner;

    /**
     * No attributes are parsed here, so the helper has no drawable creators and draws nothing
     * until a thumb creator and a progress creator are set.
     */
    public RelativeSlider(Context context) {
        super(context);
    }

    public RelativeSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttributeSet(attrs);
    }

    public RelativeSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        parseAttributeSet(attrs);
    }

    /**
     * Sets object with onSizeChanged callback that define the thumb drawable
     * @param onSizeChangedThumbDrawableCreator New drawable creator
     */
    public void setOnSizeChangedThumbDrawableCreator(DrawablesCreator onSizeChangedThumbDrawableCreator) {
        relativeSliderHelper.setOnSizeChangedThumbDrawableCreator(onSizeChangedThumbDrawableCreator);
    }

    /**
     * Sets object with onSizeChanged callback that define the progress drawable
     * @param onSizeChangedProgressDrawableCreator New drawable creator
     */
    public void setOnSizeChangedProgressDrawableCreator(DrawablesCreator onSizeChangedProgressDrawableCreator) {
        relativeSliderHelper.setOnSizeChangedProgressDrawableCreator(onSizeChangedProgressDrawableCreator);
    }

    private void parseAttributeSet(AttributeSet set) {
        relativeSliderHelper.parseAttributeSet(set);
    }


    /**
     * Sends progress changed callbacks with as if user performed it's change
     * @param newProgress New progress that will be set
     */
    public void performProgressChangedRoutineByUser(float newProgress) {
        // Started and ended listeners get newProgress exactly as passed, while the changed
        // listener gets the clamped and possibly snapped value stored in the helper.
        if (onSliderProgressStartedChangingListner != null){
            onSliderProgressStartedChangingListner.onProgressStartedChanging(newProgress);
        }
        setProgress(newProgress, true);
        if (onSliderProgressEndedChangingListner != null){
            onSliderProgressEndedChangingListner.onProgressEndedChanging(newProgress);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When disabled, the event is ignored but still consumed, because the method returns true
        // in every case.
        if(isEnabled()) {
            // This is computed for every action, including UP and CANCEL, where the value is not
            // used.
            float progress = getComputedProgress(event);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (onSliderProgressStartedChangingListner != null) onSliderProgressStartedChangingListner.onProgressStartedChanging(progress);
                    setProgress(progress, true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    setProgress(progress, true);
                    break;
                // UP and CANCEL do not move the thumb; the ended listener gets the value stored by
                // the last DOWN or MOVE.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (onSliderProgressEndedChangingListner != null) onSliderProgressEndedChangingListner.onProgressEndedChanging(getProgress());
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Reads the offset and size saved by the helper's last draw; before any draw, or when a
     * drawable is missing, the size is 0 and the result is 0.
     */
    private float getComputedProgress(MotionEvent event) {
        final boolean isVertical = relativeSliderHelper.getSliderOrientation() == RelativeSliderHelper.ORIENTATION_VERTICAL;
        final int progressOffset = relativeSliderHelper.getComputedProgressOffset();
        final int progressSize = relativeSliderHelper.getComputedProgressSize();
        float computedProgress;
        if (progressSize == 0){
            computedProgress = 0f;
        }
        else {
            if (isVertical) {
                float y = event.getY() - progressOffset;
                // The vertical axis is inverted so the bottom is 0 and the top is 1: offset 10,
                // size 200, y 60 gives 1 - 50/200 = 0.75.
                computedProgress = 1 - y / progressSize;
            } else {
                float x = event.getX() - progressOffset;
                // The result can fall outside [0,1] when touching past either end of the track;
                // setProgress clamps it.
                computedProgress = x / progressSize;
            }
        }
        return computedProgress;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        RelativeViewHelper rvh = getRelativeViewHelper();
        // Passes the content area rather than the full w and h; the helper rebuilds the thumb,
        // then the track, then the foreground drawable from it.
        relativeSliderHelper.contentSizeChanged((int)rvh.getContentWidth(w), (int)rvh.getContentHeight(h));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        relativeSliderHelper.draw(canvas, getWidth(), getHeight());
    }

    /**
     * Sets how many steps (positions) there will be on progress bar.
     * Any number less than 2 means the ones without fixed positions.
     * @param steps Number of positions on progress bar
     */
    public void setSteps(int steps) {
        this.steps = steps;
    }

    /**
     * Get current progress value
     * @return Current progress value
     */
    public float getProgress() {
        return relativeSliderHelper.getSliderProgress();
    }

    /**
     * Sets progress value respecting to steps length
     * @param progress Value to set which will be respected to steps length
     */
    public void setProgress(float progress) {
        setProgress(progress, false);
    }

    /**
     * Sets progress value dropping steps respecting
     * @param progress Value to set without respecting steps
     */
    public void setProgressIgnoringSteps(float progress) {
        internal_setProgress(progress, false);
    }

    private void setProgress(float progress, boolean userVersionOfProgressChanged){
        // Clamping first keeps the step index between 0 and steps - 1.
        progress = within(progress, 0, 1);
        if (steps > 1){
            int numberOfSteps = steps - 1;
            // With steps 5, there are 4 intervals; progress 0.3 gives round(1.2) = 1, so the value
            // becomes 0.25.
            int progressStepIndex = Math.round(numberOfSteps * progress);
            progress = progressStepIndex / (float)numberOfSteps;
        }
        internal_setProgress(progress, userVersionOfProgressChanged);
    }

    private void internal_setProgress(float progress, boolean userVersionOfProgressChanged){
        // Clamped again because setProgressIgnoringSteps reaches this method without passing
        // through setProgress.
        progress = within(progress, 0, 1);
        relativeSliderHelper.setSliderProgress(progress);

        invalidate();

        // Reports the value read back from the helper, which is the clamped one.
        if (onSliderProgressChangedListener != null)
            onSliderProgressChangedListener.onProgressChanged(relativeSliderHelper.getSliderProgress(), userVersionOfProgressChanged);
    }

    /*
     * Listener and interfaces definitions
     */

    public interface OnSliderProgressChangedListener{
        public void onProgressChanged(float progress, boolean byUser);
    }

    public interface OnSliderProgressStartedChangingListner{
        public void onProgressStartedChanging(float progress);
    }

    public interface OnSliderProgressEndedChangingListner{
        public void onProgressEndedChanging(float progress);
    }

    public void setOnSliderProgressChangedListener(OnSliderProgressChangedListener onSliderProgressChangedListener) {
        this.onSliderProgressChangedListener = onSliderProgressChangedListener;
    }

    public void setOnSliderProgressStartedChangingListner(OnSliderProgressStartedChangingListner onSliderProgressStartedChangingListner) {
        this.onSliderProgressStartedChangingListner = onSliderProgressStartedChangingListner;
    }

    public void setOnSliderProgressEndedChangingListner(OnSliderProgressEndedChangingListner onSliderProgressEndedChangingListner) {
        this.onSliderProgressEndedChangingListner = onSliderProgressEndedChangingListner;
    }

    /**
     * Clamps to [min, max]; min is checked first, so the bounds must satisfy min <= max for a
     * sensible result.
     */
    private static float within(float position, float min, float max) {
        if (position < min) {
            position = min;
        }
        if (position > max) {
            position = max;
        }
        return position;
    }

}
