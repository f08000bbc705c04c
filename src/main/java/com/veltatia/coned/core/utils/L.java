package com.veltatia.coned.core.utils;

import android.util.Log;

/**
 * This class presents an API that provides complete control on log through output to Android Log output mechanism.
 */
public class L {
    /**
     * Messages with a level below this are dropped. VERBOSE, the lowest Log constant, lets every
     * level through.
     */
    public static int logLevel = Log.VERBOSE;
    /**
     * Master switch, off by default. Nothing is written while false, whatever logLevel is.
     */
    public static boolean isLogEnable = false;

    /**
     * Sends a {@link Log#VERBOSE} log message.
     *
     * @param tag the tag
     * @param msg the msg
     */
    public static void v(String tag, String msg) {
        // Both checks must pass. Levels compare by Log constant value, from VERBOSE lowest to
        // ERROR highest.
        if (isLogEnable && logLevel <= Log.VERBOSE) {
            Log.v(tag, msg);
        }
    }

    /**
     * Sends a {@link Log#DEBUG} log message.
     *
     * @param tag the tag
     * @param msg the msg
     */
    public static void d(String tag, String msg) {
        if (isLogEnable && logLevel <= Log.DEBUG) {
            Log.d(tag, msg);
        }
    }

    /**
     * Sends a {@link Log#INFO} log message.
     *
     * @param tag the tag
     * @param msg the msg
     */
    public static void i(String tag, String msg) {
        if (isLogEnable && logLevel <= Log.INFO) {
            Log.i(tag, msg);
        }
    }

    /**
     * Sends a {@link Log#WARN} log message.
     *
     * @param tag the tag
     * @param msg the msg
     */
    public static void w(String tag, String msg) {
        if (isLogEnable && logLevel <= Log.WARN) {
            Log.w(tag, msg);
        }
    }

    /**
     * Sends a {@link Log#ERROR} log message.
     *
     * @param tag the tag
     * @param msg the msg
     */
    public static void e(String tag, String msg) {
        if (isLogEnable && logLevel <= Log.ERROR) {
            Log.e(tag, msg);
        }
    }

    /**
     * Sends a {@link Log#WARN} log message and log the exception.
     *
     * @param tag the tag
     * @param tr  An exception to log
     */
    public static void w(String tag, Throwable tr) {
        // Logs the throwable alone, with no message.
        if (isLogEnable && logLevel <= Log.WARN) {
            Log.w(tag, tr);
        }
    }

    /**
     * Sends a {@link Log#VERBOSE} log message and log the exception.
     *
     * @param tag the tag
     * @param msg the msg
     * @param tr  the tr
     */
    public static void v(String tag, String msg, Throwable tr) {
        if (isLogEnable && logLevel <= Log.VERBOSE) {
            Log.v(tag, msg, tr);
        }
    }

    /**
     * Sends a {@link Log#DEBUG} log message and log the exception.
     *
     * @param tag the tag
     * @param msg the msg
     * @param tr  the tr
     */
    public static void d(String tag, String msg, Throwable tr) {
        if (isLogEnable && logLevel <= Log.DEBUG) {
            Log.d(tag, msg, tr);
        }
    }

    /**
     * Sends a {@link Log#INFO} log message and log the exception.
     *
     * @param tag the tag
     * @param msg the msg
     * @param tr  the tr
     */
    public static void i(String tag, String msg, Throwable tr) {
        if (isLogEnable && logLevel <= Log.INFO) {
            Log.i(tag, msg, tr);
        }
    }

    /**
     * Sends a {@link Log#WARN} log message and log the exception.
     *
     * @param tag the tag
     * @param msg the msg
     * @param tr  the tr
     */
    public static void w(String tag, String msg, Throwable tr) {
        if (isLogEnable && logLevel <= Log.WARN) {
            Log.w(tag, msg, tr);
        }
    }

    /**
     * Sends a {@link Log#ERROR} log message and log the exception.
     *
     * @param tag the tag
     * @param msg the msg
     * @param tr  the tr
     */
    public static void e(String tag, String msg, Throwable tr) {
        if (isLogEnable && logLevel <= Log.ERROR) {
            Log.e(tag, msg, tr);
        }
    }
}
