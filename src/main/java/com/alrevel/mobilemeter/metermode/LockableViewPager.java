package com.alrevel.mobilemeter.metermode;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.mobilemeter.Log;

/**
 * ViewPager whose paging can be locked. While locked it never consumes touches itself and
 * intercepts only touches to the right of the activity's sliding panel edge.
 */
public class LockableViewPager extends ViewPager {
    private static final String TAG = "LockableViewPager";

    private boolean _locked;
    /**
     * Mirrors the last value passed to requestDisallowInterceptTouchEvent, because ViewGroup does
     * not expose that state.
     */
    private boolean _isDisallowIntercept = false;

    //Constructors for the LockableViewPager

    public LockableViewPager(Context context) {
        super(context);
        VelletiaActivity.logTrackingMessage("[LockableViewPager] [LockableViewPager]");
        _locked = false;
    }

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        VelletiaActivity.logTrackingMessage("[LockableViewPager] [LockableViewPager]");
        _locked = false;
    }


    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        VelletiaActivity.logTrackingMessage("[LockableViewPager] [requestDisallowInterceptTouchEvent] - Disallow Intercept: " + disallowIntercept);
        Log.i(TAG,"In requestDisallowInterceptTouchEvent!!!");
        //Basically tracks what the current parent state is.
        _isDisallowIntercept = disallowIntercept;
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    /**
     * Overrriding the dispatchTouch even call in order to capture any use of multiple fingers.
     * If multiple fingers are seen then the parent is temporarily allowed to intercept the event.
     * @param event The motion event that was detected by the ViewPager.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int numberOfFingers = event.getPointerCount();
        VelletiaActivity.logTrackingMessage("[LockableViewPager] [dispatchTouchEvent] Pointer count:" + String.valueOf(numberOfFingers) + "Disallow Intercept: " + _isDisallowIntercept);
        Log.i(TAG, "In dispatchTouchEvent!!!");
        // For multi-finger touches while interception is disallowed, the parent may intercept for
        // this one dispatch. The flag is then set back to true, which the condition guarantees was
        // its prior value.
        if (numberOfFingers > 1 && _isDisallowIntercept){
            Log.i(TAG, "Pointer count > 1 and _isDisallowIntercept = true");
            //Allow the parent to handle the event.
            requestDisallowInterceptTouchEvent(false);

            //Call the touch event
            boolean handled = super.dispatchTouchEvent(event);

            //Disallow the parent
            requestDisallowInterceptTouchEvent(true);
            return handled;
        }else{
            //Does the standard process of processing touches.
            Log.i(TAG,"Pointer count <= 1 and _isDisallowIntercept = false");
            return super.dispatchTouchEvent(event);
        }
    }

    /**
     * Captures the user interaction with the View Pager.
     * @param event Contains the data with the user interactions with the ViewPager.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        VelletiaActivity.logTrackingMessage("[LockableViewPager] [onInterceptTouchEvent]");

        if(_locked){
            try {
                // The context must be a SensorActivity. Otherwise the cast throws, the catch below
                // logs it, and the touch is not intercepted.
                SensorActivity activity = (SensorActivity) (Activity) getContext();

                //Gets the top of the sliding panel
                float leftPanel = activity.getSlidingPanelTop();

                // Touches with x greater than the panel value get normal interception. Touches at
                // or left of it are left to the children.
                if(leftPanel < event.getX() ){ //If you touch events is to the right of the left panel top
                    return super.onInterceptTouchEvent(event);
                }
                else{
                    return false;
                }
            }catch(Exception e){
                VelletiaActivity.errorTracking("There was issues with handling the interception of the motion event");
                e.printStackTrace();
            }
            //If we are in locked mode then we want to just return false.
            return false;
        }else{
            //In unlocked mode we want to just pass off to the parent.
            try {
                // Any exception from the superclass is logged and treated as not intercepting.
                return super.onInterceptTouchEvent(event);
            }catch(IllegalArgumentException exception){
                //Just catches any error that may occur do to the function
                VelletiaActivity.errorTracking("There was issues with passing the touch event to the parent.");
                exception.printStackTrace();
            }catch(Exception e){
                VelletiaActivity.errorTracking("There was issues with handling the interception of the motion event");
                e.printStackTrace();
            }
            //Otherwise
            return false;
        }
    }

    /**
     * Captures the user interaction with the View Pager.
     * @param event Contains the data with the user interactions with the ViewPager.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event){
        VelletiaActivity.logTrackingMessage("LockableViewPager[] [onTouchEvent]");
        // Returning false while locked means swipes never reach ViewPager's paging logic.
        if(_locked){
            //If we are in locked mode then we want to just return false.
            return false;
        }else{
            try {
                return super.onTouchEvent(event);
            }catch(IllegalArgumentException exception){
                //Just catches any error that may occur do to the function
                VelletiaActivity.errorTracking("There was an issue with returning the motion event back to the parent");
                exception.printStackTrace();
            }
            //Otherwise
            return false;
        }
    }


    /**
     * Sets whether the view pager is locked.
     * @param locked State of locked or not
     */
    public void setLocked(boolean locked) {
        this._locked = locked;
    }

    /**
     * This method is used to set the locking and unlocking of the view pager.
     * @param setLocked State of locked or not
     */
    public void setLock(Boolean setLocked) {
        // Same effect as setLocked. A null argument throws NullPointerException on unboxing.
        this._locked = setLocked;
    }

    public boolean isLocked(){
        return _locked;
    }
}
