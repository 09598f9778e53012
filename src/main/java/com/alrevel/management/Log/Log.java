/*
 * Wraps android.util.Log with static methods of the same names and signatures, each forwarding
 * only when the LOG flag is true; with LOG set to false, every call returns without logging.
 */
package com.alrevel.management.Log;

public class Log {

    /**
     * Every method checks this constant, so changing this one value turns forwarding on or off for
     * all of them.
     */
    static final boolean LOG = false;

    public static void i(String tag, String string) {
        if (LOG)
            android.util.Log.i(tag, string);
    }

    public static void e(String tag, String string) {
        if (LOG)
            android.util.Log.e(tag, string);
    }

    public static void d(String tag, String string) {
        if (LOG)
            android.util.Log.d(tag, string);
    }

    public static void v(String tag, String string) {
        if (LOG)
            android.util.Log.v(tag, string);
    }

    public static void w(String tag, String string) {
        if (LOG)
            android.util.Log.w(tag, string);
    }

    public static void e(String tag, String string, Throwable e) {
        if (LOG)
            android.util.Log.e(tag, string, e);
    }

    public static void i(String tag, String string, Throwable e) {
        if (LOG)
            android.util.Log.i(tag, string, e);
    }

    public static void d(String tag, String string, Throwable e) {
        if (LOG)
            android.util.Log.d(tag, string, e);
    }

    public static void v(String tag, String string, Throwable e) {
        if (LOG)
            android.util.Log.v(tag, string, e);
    }

    public static void w(String tag, String string, Throwable e) {
        if (LOG)
            android.util.Log.w(tag, string, e);
    }
}
