/*
 * Mirrors android.util.Log's verbose, debug, info, warn and error calls, each with and without a
 * Throwable, forwarding only when LOG is true; with LOG set to false, every call does nothing.
 * Code in this package that writes Log.e or Log.i without importing android.util.Log uses this
 * class.
 */
package com.alrevel.mobilemeter;

/**
 * A {@link Log} class to preprocess logs
 */
public class Log {
    /**
     * Package-private and final, so only code in this package can read it and its value changes
     * only by editing this line.
     */
    static final boolean LOG = false;

    public static void v(String tag, String msg) {
        if (LOG) {
            android.util.Log.v(tag, msg);
        }
    }

    public static void v(String tag, String msg, Throwable throwable) {
        if (LOG) {
            android.util.Log.v(tag, msg, throwable);
        }
    }

    public static void d(String tag, String msg) {
        if (LOG) {
            android.util.Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable throwable) {
        if (LOG) {
            android.util.Log.d(tag, msg, throwable);
        }
    }

    public static void i(String tag, String msg) {
        if (LOG) {
            android.util.Log.i(tag, msg);
        }
    }

    public static void i(String tag, String msg, Throwable throwable) {
        if (LOG) {
            android.util.Log.i(tag, msg, throwable);
        }
    }

    public static void w(String tag, String msg) {
        if (LOG) {
            android.util.Log.w(tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable throwable) {
        if (LOG) {
            android.util.Log.w(tag, msg, throwable);
        }
    }

    public static void e(String tag, String msg) {
        if (LOG) {
            android.util.Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable throwable) {
        if (LOG) {
            android.util.Log.e(tag, msg, throwable);
        }
    }
}
