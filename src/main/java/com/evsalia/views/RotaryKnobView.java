package com.evsalia.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
* Allows user to set the knob of the dial.  It is calculated in terms of theta
* Communicates back to the owner via callbacks
* **/
public class RotaryKnobView extends ImageView {
	
	protected static final String TAG = RotaryKnobView.class.getSimpleName();
	
	//from 0 to 360
	private float angle = 0f;
	
	//these are min and max angles
	private float min = 0f;
	private float max = 360f;
	
	public RotaryKnobView(Context context) {
        super(context);
    }

    public RotaryKnobView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the attribute constructors install the touch listener; a view built with just a
        // Context does not react to touch.
        initialize();
    }

    public RotaryKnobView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }
    
    
    private RotaryKnobListener listener;
    
	//the owner must implement this interface to tell it when the knob view changes
    public interface RotaryKnobListener {
    	void onKnobChanged(float angle, boolean fromUser);
    }
	
    public void setKnobListener(RotaryKnobListener l) {
    	listener = l;
    }
    
	/**
	 * Calculates the angle in degrees of the point (x, y) around the view center.
	 */
	private float getTheta(float x, float y) {
		
		//first, normalize the points
		float px = x - 0.5f*getWidth();
		float py = y - 0.5f*getHeight();
		float length = (float)Math.sqrt(px*px + py*py);
		// A touch exactly at the center has no direction; it counts as 0, not NaN.
		if (length == 0) {
			return 0;
		}
		float nx = px / length;
		float ny = py / length;
		
        float theta2 = (float)Math.atan2(ny, nx);
        
        // Converts radians to degrees, range [-180, 180]; 0 points right and positive angles go
        // clockwise, because screen y grows downward.
        float theta3 = theta2 * (180f/(float)Math.PI);

        Log.d(TAG, String.format("theta2, %f to %f", theta2, theta3));
    	
		return theta3;
	}
	

	/**
	 * Signed shortest angular distance from b to a, in degrees, within [-180, 180].
	 * 
	 * Examples
	 * distance(2, 1) = 1
	 * distance(1, 2) = -1
	 * distance(0, 359) = 1
	 * distance(359, 0) = -1
	 */
	private static float distance (float a, float b) {
		//absolute angular difference, folded into [0, 180]
		float theta_dist = Math.abs(a - b)%360f;
		
      	if (theta_dist > 180f) {
      		theta_dist = 360f - theta_dist;
      	} 
      	
      	//jump it positive or negative
      	float mult = 1f;
	   	// Sign is positive when a is ahead of b by at most 180 going forward, including across the
	   	// 0/360 wrap.
	   	if (!(a - b >= 0f && a - b <= 180f || a - b <= -180f && a - b >= -360f)) {
	   		mult = -1f;
	   	} 
	   	
	   	float delta = theta_dist * mult;

	   	return delta;
	}
	
	
	
	/**
	 * Installs the touch listener that turns the knob as the user drags around its center.
	 */
	public void initialize() {
		//catch the user touch action
        this.setOnTouchListener(new View.OnTouchListener()  {
        	   		    	
        	//angle of the first touch point
        	private float firstTheta;
        	
        	//knob angle when the touch started
        	private float startingAngle;
        	
            public boolean onTouch(View view, MotionEvent event) {
            	
        	    int action = event.getAction();
        	    int actionCode = action & MotionEvent.ACTION_MASK;
        	    if (actionCode == MotionEvent.ACTION_DOWN) {
        	    	//get the x,y for the first touch
        	    	float x = event.getX(0);
        	    	float y = event.getY(0);
        	    	
        	    	//angle of the touch around the center
        	    	firstTheta = getTheta(x, y);

        	    	// Stored so each move is measured from touch down, not from the last move, and
        	    	// errors do not add up.
        	    	startingAngle = angle;
        	    	
        	    } else if (actionCode == MotionEvent.ACTION_MOVE) {
        	    	
        	    	invalidate();
        	    	
        	    	// Get the x,y for this event
            	    float x = event.getX(0);
            	    float y = event.getY(0);
            	    
            	    //calculate the angle 
	    	    	float theta = getTheta(x,y);
            	    
	    	    	float delta_theta = distance(theta, firstTheta);
	    	    	
	    	    	//rotate relative to the angle at touch down
	    	    	angle = startingAngle + delta_theta;
	    	    	
	    	    	//See if we are hitting limits
	    	    	if (max < 350f && angle > max) {
	    	    		angle = max;	
	    	    	} 
	        	    if (min > 10f && angle < min) {
	        	    	angle = min;
	        	    }

	    	    	//Check for boundary limit 
	    	    	if (angle >= 360f) {
		        		float old = angle;
	    	    		int times = (int)(angle / 360f);
	    	    		angle -= times*360f;
	    	    		
	    	    		Log.d(TAG, String.format("positive, %f to %f", old, angle));
	    	    	}
	    	    	if (angle < 0f) {
	    	    		float old = angle;
	    	    		int times = (int)(angle / 360f);
	    	    		// Brings a negative angle into [0, 360): -30 becomes 330.
	    	    		angle = 360f + (angle + times*360f);
	    	    		
	    	    		Log.d(TAG, String.format("negative, %f to %f", old, angle));
	    	    	}
	    	    	
	    	    	// Final clamp to [min, max] after the wrap, so listeners only get in-range
	    	    	// angles.
	    	    	_checkMinMax();
	    	    	
	    	    	notifyListener(angle, true);
        	    	
        	    }
        	    return true;
            }
        	
        });
	}
	
	

    public float getAngle() {
    	return angle;
    }
    
    public void setAngle(float newAngle) {
    	angle = newAngle;
    	
    	_checkMinMax();
    	
		notifyListener(angle, false);
		
        invalidate();
    }
    
    
    /**
     * setAngle applies the new limits and notifies the listener with fromUser false.
     */
    public void setRange(float min, float max, float angle) {
    	this.min = min;
    	this.max = max;
    	
    	setAngle(angle);
    }
    
	private void notifyListener(float angle, boolean fromUser) {
		if (listener != null) {
			listener.onKnobChanged(angle, fromUser);
		}
    }
        
    private void _checkMinMax() {
	    //clamp to [min, max]
    	if (angle < min) {
    		angle = min;
    	}
    	if (angle > max) {
    		angle = max;
    	}
    }
    
	@Override
	protected void onDraw(Canvas c) {
		//rotate the canvas
	    c.rotate(angle, getWidth()/2, getHeight()/2);
	    
	    super.onDraw(c);
	}
}
