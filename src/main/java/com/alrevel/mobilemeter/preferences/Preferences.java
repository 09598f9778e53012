package com.alrevel.mobilemeter.preferences;

/**
 * A "marker" interface to signify that objects should be preferences.
 */
public interface Preferences {
}
