package com.alrevel.mobilemeter.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;

import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.mobilemeter.preferences.AppPreferences;
import com.alrevel.mobilemeter.preferences.PreferenceManager;
import com.alrevel.mobilemeter.preferences.PreferenceTypes;

/**
 * ProximityManager is used to handle the prox sensor rather than the default
 * implementation
 */
public class ProximityManager implements SensorEventListener {

    private AppPreferences mAppPreferences;

    private SensorManager mSensorManager;
    private Sensor mProximitySensor;
    private PowerManager.WakeLock mProximityLock;

    private boolean mIsInProximity;

    /**
     * Constructor
     * @param context Context to be passed in
     */
    @SuppressLint("InlinedApi")
    public ProximityManager(Context context) {
        VelletiaActivity.logTrackingMessage("[ProximityManager] [ProximityManager]");

        // preferences
        mAppPreferences = (AppPreferences) PreferenceManager.getPreferences(PreferenceTypes.APP, null);

        // wake lock
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The screen turns off while the sensor reports near, but only while this lock is held.
        // The cast means the context must be an Activity; its local class name is the lock tag.
        mProximityLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                ((Activity) context).getLocalClassName());

        // sensor manager
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        // Returns null on devices that have no proximity sensor.
        mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        // Registered events arrive in onSensorChanged and keep mIsInProximity current.
        mSensorManager.registerListener(this, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        mSensorManager.registerListener(this, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        mSensorManager.registerListener(this, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
    }
    /**
     * This is a method for accessing proximity wake lock
     */
    @SuppressWarnings("unused")
    public void acquire() {
        VelletiaActivity.logTrackingMessage("[ProximityManager] [acquire]");

        // sensor listener
        mSensorManager.registerListener(this, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);

        // The isHeld check keeps this reference-counted lock at a count of one. The lock is taken
        // only while the proximity-detection preference is on.
        if ((!mProximityLock.isHeld()) && mAppPreferences.getProximityDetectionPreference()) {
            mProximityLock.acquire();
        }
    }
    /**
     * This is a method for releasing proximity wake lock
     */
    @SuppressWarnings("WeakerAccess")
    public void release() {

        VelletiaActivity.logTrackingMessage("[ProximityManager] [release]");

        // Releasing a lock that is not held throws, so the lock is released only when it is held.
        if (mProximityLock.isHeld()) {
            mProximityLock.release();
        }
    }
    /**
     * This is a pause method
     */
    @SuppressWarnings({"unused", "SameReturnValue"})
    public void pause() {

        // While something is near, the lock is kept so the screen stays off. It is released only
        // when nothing is near.
        VelletiaActivity.logTrackingMessage("[ProximityManager] [pause]");

        // is in proximity
        if ((!mIsInProximity) && (mProximityLock.isHeld())) {

            // release
            mProximityLock.release();
        }

        // sensor listener
        mSensorManager.unregisterListener(this);
    }

    /**
     * onAccuracyChanged override: do not use
     * @param sensor the sensor object
     * @param accuracy the accuracy
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * onSensorChanged override: Called when sensor values have changed
     * @param event the sensor's event object
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        // values[0] is the distance reading. Only exactly 0 counts as near; any other value,
        // including the sensor's maximum range, counts as far.
        VelletiaActivity.logTrackingMessage("[ProximityManager] [onSensorChanged]");

        // is in proximity
        mIsInProximity = (event.values[0] == 0);
    }
}
