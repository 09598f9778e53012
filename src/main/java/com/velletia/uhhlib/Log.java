/*
 * Static wrappers pass a tag, a message and an optional throwable on to android.util.Log at info,
 * error, debug, verbose or warn level. They do this only when LOG is true, so with it false every
 * call does nothing.
 */
package com.velletia.uhhlib;

public class Log {
	/**
	 * LOG is a compile-time constant, so javac drops each guarded call while it stays false.
	 */
	static final boolean LOG = false;

    public static void i(String tag, String string) {
        if (LOG) android.util.Log.i(tag, string);
    }
    public static void e(String tag, String string) {
        if (LOG) android.util.Log.e(tag, string);
    }
    public static void d(String tag, String string) {
        if (LOG) android.util.Log.d(tag, string);
    }
    public static void v(String tag, String string) {
        if (LOG) android.util.Log.v(tag, string);
    }
    public static void w(String tag, String string) {
        if (LOG) android.util.Log.w(tag, string);
    }

    /**
     * These overloads pass the throwable on so that its stack trace gets logged too.
     */
    public static void i(String tag, String string, Throwable e) {
        if (LOG) android.util.Log.i(tag, string, e);
    }
    public static void e(String tag, String string, Throwable e) {
        if (LOG) android.util.Log.e(tag, string, e);
    }
    public static void d(String tag, String string, Throwable e) {
        if (LOG) android.util.Log.d(tag, string, e);
    }
    public static void v(String tag, String string, Throwable e) {
        if (LOG) android.util.Log.v(tag, string, e);
    }
    public static void w(String tag, String string, Throwable e) {
        if (LOG) android.util.Log.w(tag, string, e);
    }
}
