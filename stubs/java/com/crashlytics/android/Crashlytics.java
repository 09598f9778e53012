// Stand-in for the Crashlytics crash-reporting kit (not available here): keeps nothing, sends nothing.
package com.crashlytics.android;

public class Crashlytics {

    public static void log(int priority, String tag, String msg) {
    }
}
