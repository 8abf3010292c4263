/*
 * An ImageView that draws its image rotated about its center by a stored angle, which is kept from
 * 0 up to, but not including, 360 degrees.
 */
package com.evsalia.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
* Image view that is drawn rotated by an angle in degrees.
* **/
public class RotaryImage extends ImageView {
	
	protected static final String TAG = RotaryImage.class.getSimpleName();

	//from 0 to 360
	private float angle = 0f;

	public RotaryImage(Context context) {
        super(context);
    }

    public RotaryImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RotaryImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    

    //Listener for knob angle changes
    public interface RotaryKnobListener {
    	void onKnobChanged(float angle, boolean fromUser);
    }
    
    public float getAngle() {
    	return angle;
    }
    
    public void setAngle(float newAngle) {
    	angle = newAngle;
    	
    	_checkMinMax();
        invalidate();
    }
        
    /**
     * Folds the angle into [0, 360) by removing whole turns. For example, 725 becomes 5 and -30
     * becomes 330, while -400 first becomes -40, because the cast truncates toward zero, and then
     * 320.
     */
    private void _checkMinMax() {
    	if (angle >= 360f) {
    		int times = (int)(angle / 360f);
    		angle -= times*360f; 
    	}
    	if (angle < 0f) {
    		int times = (int)(angle / 360f);
    		angle -= times*360f;
    		if (angle < 0f) {
    			angle += 360f;
    		}
    	}
    	
    }
    
	@Override
	protected void onDraw(Canvas c) {
		//rotate the canvas
	    c.rotate(angle, getWidth()/2, getHeight()/2);
	    
	    // The canvas is rotated first so the image drawn by the superclass comes out turned by
	    // angle around the view's center.
	    super.onDraw(c);
	}
}
