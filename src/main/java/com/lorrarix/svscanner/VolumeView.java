/*
 * Draws a 20-bar level meter from a volume value. setVolume stores the value and invalidates the
 * view, and onDraw fills round-cornered bars from left to right: the first ten green, the next
 * seven yellow and the last three red.
 */
package com.lorrarix.svscanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class VolumeView extends View {
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rectf = new RectF();

    private float volume = 0;

    public VolumeView(Context context) {
        super(context);
        init();
    }

    public VolumeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VolumeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setVolume(final float volume) {
        this.volume = volume;
        invalidate();
    }

    private void init() {
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rounds volume × 20 and clamps the result to 0..20. For example, 0.62 gives 12.4 + 0.5 =
        // 12.9, truncated to 12 bars; values of 1 or more show all 20 and negatives show none.
        final int count = Math.max(0, Math.min((int) (volume * 20 + 0.5), 20));

        // Bars take 90% of the width, and the rest is split into 21 gaps, one before each bar and
        // one after the last. For example, a width of 420 gives 18 px bars and 2 px gaps.
        final int rectWidth = (int) (getWidth() * 0.9 / 20f);
        final int gapWidth = (getWidth() - rectWidth * 20) / (20 + 1);

        final int height = getHeight();

        // Bars leave a 5% margin at the top and bottom.
        final int bot = (int) (height * 0.95);
        final int top = (int) (height * 0.05);

        for (int i = 0; i < count; i++) {
            final int color;
            if (i >= 17) {
                color = 0xffff0000;
            } else {
                if (i >= 10) {
                    color = 0xffffff00;
                } else {
                    color = 0xff00ff00;
                }
            }

            final int x = (i + 1) * gapWidth + (rectWidth * i);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            rectf.set(x, top, x + rectWidth, bot);
            canvas.drawRoundRect(rectf, 5.0f, 5.0f, paint);
        }
    }
}
