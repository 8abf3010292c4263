/*
 * Shows a boolean as a pair of image views and reports changes to a listener. The pair is found
 * inside a view group. Tapping one image sets the value to true and tapping the other sets it to
 * false. Code calls can also set it. Every path goes through _setValue, which redraws both images
 * and calls the listener only when the value really changes. The listener is told whether the
 * change came from a tap or setValueFromUser, or from setValue.
 */
package com.lorrarix.svscanner.impr.rec.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorrarix.svscanner.R;

public class TogglerHelper {
    private final ImageView sOn, sOff;
    public interface OnToggledListener{
        void onToggled( boolean newValue, boolean isFromUser );
    }
    private final OnToggledListener listener;
    private boolean value;
    public TogglerHelper(ViewGroup viewGroup, boolean initialValue, OnToggledListener listener){
        value = initialValue;
        this.listener = listener;
        sOn = (ImageView) viewGroup.findViewById(R.id.tl_switch_on);
        sOff = (ImageView) viewGroup.findViewById(R.id.tl_switch_off);
        // Draws the initial value without calling the listener.
        updateSwitch( value );
        sOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _setValue(true, true );
            }
        });
        sOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _setValue(false, true);
            }
        });

    }

    public boolean getValue(){
        return value;
    }

    public void setValue(boolean v){
        _setValue(v, false);
    }

    public void setValueFromUser(boolean v){
        _setValue(v, true);
    }

    /**
     * Does nothing on a repeated value. For example, tapping the on-image while the value is
     * already true neither redraws nor notifies.
     */
    private void _setValue(boolean v, boolean isFromUser){
        boolean oldValue = value;
        this.value = v;
        if (oldValue!=this.value) {
            updateSwitch( v );
            // The listener is called without a null check, so the constructor needs a non-null
            // listener.
            listener.onToggled(v, isFromUser);
        }
    }

    /**
     * The image matching the current value gets the on drawable and the other gets the off
     * drawable. For example, with false, sOff shows switch_on and sOn shows switch_off.
     */
    private void updateSwitch( boolean value ){
        setSwitch(sOn, value);
        setSwitch(sOff, !value);
    }

    private static void setSwitch( ImageView imageView, boolean value ){
        imageView.setImageResource((value ? R.drawable.switch_on : R.drawable.switch_off));
    }

}
