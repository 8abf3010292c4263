/*
 * Turns touches on the ripple container into sound control. Pressing starts every channel of the
 * WhisperAudio singleton and the ripple animation, moving drags the ripple to the finger, and
 * lifting or cancelling stops both. On press and move, the finger position is clamped to the
 * container, scaled to 0..1 on each axis and stored as a WhisperAudio.Volume, which sets the
 * channel mix.
 */
package com.lorrarix.svscanner;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.evsalia.moaudio.observablevalues.GettableSettableObservableValue;
import com.skyfishjy.library.RippleBackground;

public class Rippler {
    void onCreate(final Activity activity) {
        final RippleBackground ripple = (RippleBackground) activity.findViewById(R.id.ripple);
        final View container = activity.findViewById(R.id.ripple_container);

        // If either view is absent from the layout, nothing is wired and WhisperAudio is not
        // touched here.
        if (container != null && ripple != null) {
            // The ripple itself is made non-focusable and non-clickable so touches are handled by
            // the container's listener.
            ripple.setFocusable(false);
            ripple.setClickable(false);

            final GettableSettableObservableValue<Boolean> state = WhisperAudio.get(activity).getPlayingObservable();

            container.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            state.setValue(true);
                            ripple.startRippleAnimation();
                            onTouched(event, ripple, container);
                            break;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            state.setValue(false);
                            ripple.stopRippleAnimation();
                            break;

                        case MotionEvent.ACTION_MOVE:
                            onTouched(event, ripple, container);
                            break;

                            default:
                                break;
                    }
                    // Returning true for every action, including DOWN, keeps the gesture's MOVE
                    // and UP events coming to this listener.
                    return true;
                }
            });
        }
    }

    private void onTouched(final MotionEvent event, final RippleBackground ripple, final View container) {
        final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ripple.getLayoutParams();
        int x = (int) event.getX();
        int y = (int) event.getY();

        int maxW = container.getWidth();
        int maxH = container.getHeight();

        // Clamping pins a finger dragged past the edge to the border; for example, in a 1000 px
        // wide container, x = 1200 becomes 1000 and x = -30 becomes 0.
        x = Math.max(0, Math.min(x, maxW));
        y = Math.max(0, Math.min(y, maxH));

        // Margins are offset by half the ripple's size so its centre, not its top-left corner,
        // sits under the finger.
        layoutParams.leftMargin = x - ripple.getWidth() / 2;
        layoutParams.topMargin = y - ripple.getHeight() / 2;
        ripple.setLayoutParams(layoutParams);

        // For example, x = 250 in a 1000 px container gives 0.25, which WhisperAudio maps to
        // channel A at 0.5 and channel C at 0.
        final WhisperAudio.Volume vol = new WhisperAudio.Volume((float) x / (float) maxW, (float) y / (float) maxH);
        WhisperAudio.get(container.getContext()).getVolumeObservable().setValue(vol);
    }

}
