/*
 * Builds an OuterInnerRoundedRectangleRelativeDrawableCreator from text parameters, where
 * relativeCornerRadius, relativeInnerMargin and colors set the shape, its primary and secondary
 * colours and an optional disabled colour. When colorsPressed or swapColorsWhilePressed is
 * present, RDC wraps the shape in a StateListDrawable with a pressed variant. Otherwise a single
 * creator is returned and any disabled colour goes unused.
 */
package com.galratec.relativeui.drawables.hxrtextdrawables;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.galratec.relativeui.drawables.DrawablesCreator;
import com.galratec.relativeui.drawables.RelativeRect;
import com.galratec.relativeui.drawables.RelativeSize;
import com.galratec.relativeui.drawables.predefinied.OuterInnerRoundedRectangleRelativeDrawableCreator;

import java.util.HashMap;

public class OuterInnerRoundedRectangleHxrTextDrawablesCreatorsFactory extends
        HxrTextDrawablesCreatorsFactory {

    public OuterInnerRoundedRectangleHxrTextDrawablesCreatorsFactory() {
    }

    @Override
    public DrawablesCreator createDrawablesCreator(
            HashMap<String, String> params) {
        DrawablesCreator out;

        // Resources

            int primaryColor = Color.WHITE;
            // Defaults are white primary, black secondary, no disabled colour, a single zero
            // radius and a zero margin; each one changes only when its key is present.
            int secondaryColor = Color.BLACK;
            Integer disabledColor = null;
            RelativeSize[] relativeCornerRadius = new RelativeSize[] { new RelativeSize(
                    0, 0) };
            RelativeRect relativeInnerMargin = new RelativeRect(0, 0, 0, 0);

            if (hasParam("relativeCornerRadius"))
                relativeCornerRadius = getRelativeCornersParam("relativeCornerRadius");
            if (hasParam("relativeInnerMargin"))
                relativeInnerMargin = getRelativeRectParam("relativeInnerMargin");

            // colors is read by position as primary, secondary and disabled, e.g. "#ffffff #000000
            // #888888"; missing entries keep the defaults and extra entries are ignored.
            if (hasParam("colors")) {
                int[] col = getColorsParam("colors");
                if (col.length > 0)
                    primaryColor = col[0];
                if (col.length > 1)
                    secondaryColor = col[1];
                if (col.length > 2)
                    disabledColor = col[2];
            }
            // colorsPressed takes precedence over swapColorsWhilePressed; its first colour is the
            // pressed primary, and when no second colour is given the pressed secondary falls back
            // to the normal secondary.
            if (hasParam("colorsPressed")) {
                int[] col = getColorsParam("colorsPressed");
                out = new RDC(primaryColor, secondaryColor, col[0],
                        col.length > 1 ? col[1] : secondaryColor,
                        relativeCornerRadius, relativeInnerMargin, disabledColor);

            } else if (hasParam("swapColorsWhilePressed")) {

                // Passes the secondary colour as the pressed primary and the primary as the
                // pressed secondary, so with the defaults the pressed state draws black where the
                // normal state draws white, and white where it draws black.
                out = new RDC(primaryColor, secondaryColor, secondaryColor,
                        primaryColor, relativeCornerRadius, relativeInnerMargin, disabledColor);

            } else {

                OuterInnerRoundedRectangleRelativeDrawableCreator rrrdc = new OuterInnerRoundedRectangleRelativeDrawableCreator();
                rrrdc.setOuterColor(primaryColor);
                rrrdc.setInnerColor(secondaryColor);
                rrrdc.setCornerRadius(relativeCornerRadius);
                rrrdc.setInnerMargin(relativeInnerMargin);
                out = rrrdc;
            }

        return out;
    }

    private class RDC implements DrawablesCreator {

        /**
         * One creator is reused for every state, and its colours are set just before each
         * createDrawable call, so each group of setters must stay ahead of the call it configures.
         */
        final OuterInnerRoundedRectangleRelativeDrawableCreator dc = new OuterInnerRoundedRectangleRelativeDrawableCreator();
        final int primaryColor;
        final int secondaryColor;
        final int primaryColor_pressed;
        final int secondaryColor_pressed;
        final RelativeSize[] relativeCornerRadius;
        final RelativeRect relativeInnerMargin;
        final Integer disabledColor;

        public RDC(int primaryColor, int secondaryColor,
                   int primaryColor_pressed, int secondaryColor_pressed,
                   RelativeSize[] relativeCornerRadius,
                   RelativeRect relativeInnerSize,
                   Integer disabledColor) {
            super();
            this.primaryColor = primaryColor;
            this.secondaryColor = secondaryColor;
            this.primaryColor_pressed = primaryColor_pressed;
            this.secondaryColor_pressed = secondaryColor_pressed;
            this.relativeCornerRadius = relativeCornerRadius;
            this.relativeInnerMargin = relativeInnerSize;
            this.disabledColor = disabledColor;
        }

        @Override
        public Drawable createDrawable(int bgWidth, int bgHeight) {
            dc.setCornerRadius(relativeCornerRadius);
            dc.setInnerMargin(relativeInnerMargin);

            dc.setInnerColor(secondaryColor);
            dc.setOuterColor(primaryColor);
            Drawable dNormal = dc.createDrawable(bgWidth, bgHeight);

            // Paired as in the normal drawable: outer takes primaryColor_pressed and inner takes
            // secondaryColor_pressed, so swapColorsWhilePressed swaps the two shapes' colours.
            dc.setInnerColor(secondaryColor_pressed);
            dc.setOuterColor(primaryColor_pressed);
            Drawable dPressed = dc.createDrawable(bgWidth, bgHeight);

            // StateListDrawable uses the first matching entry, so pressed plus enabled must be
            // added before enabled alone, or the pressed variant would never show.
            StateListDrawable stld = new StateListDrawable();
            stld.addState(new int[]{android.R.attr.state_pressed,
                    android.R.attr.state_enabled}, dPressed);
            stld.addState(new int[]{android.R.attr.state_enabled}, dNormal);
            if (disabledColor != null) {
                dc.setInnerColor(disabledColor);
                dc.setOuterColor(disabledColor);
                Drawable d = dc.createDrawable(bgWidth, bgHeight);

                // The empty state set matches any state, so when added last it catches views that
                // are not enabled; without disabledColor no entry matches a disabled view.
                stld.addState(new int[0], d);
            }
            return stld;
        }

    }
}
