/*
 * Wraps a single Sensor as a Serializable Preferences object, so sensor entries can share one
 * Preferences list with other kinds; creating it and reading the sensor are both logged.
 */
package com.alrevel.mobilemeter.preferences;

import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.uhhinterface.Sensor;

import java.io.Serializable;

public class SensorPreferences implements Preferences, Serializable {

  private static final long serialVersionUID = 1L;

  private Sensor mSensor;

  public SensorPreferences(Sensor sensor) {
    VelletiaActivity.logTrackingMessage("[SensorPreferences] [SensorPreferences]");
    mSensor = sensor;
  }

  public Sensor getSensor() {
    VelletiaActivity.logTrackingMessage("[SensorPreferences] [getSensor]");
    return mSensor;
  }
}
