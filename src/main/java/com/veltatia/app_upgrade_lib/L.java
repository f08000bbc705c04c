/*
 * Gates android.util.Log calls behind two static settings, a global switch and a minimum level.
 * Each method forwards to the matching Log method only when isLogEnable is true and logLevel is at
 * or below that method's own level.
 */
package com.veltatia.app_upgrade_lib;

import android.util.Log;

/**
 * Utility class for Android's debug Log.
 * 
 */ 
public class L {

	/**
	 * False by default, so nothing is logged until a caller sets it to true.
	 */
	public static boolean isLogEnable = false;
	/**
	 * Compared with the Log priority constants, ordered VERBOSE < DEBUG < INFO < WARN < ERROR;
	 * e.g. setting Log.WARN lets w and e through and drops v, d and i.
	 */
	public static int logLevel = Log.VERBOSE;

	public static void v(String tag, String string) {
		if (isLogEnable && logLevel <= Log.VERBOSE)
			Log.v(tag, string);
	}

	public static void d(String tag, String string) {
		if (isLogEnable && logLevel <= Log.DEBUG)
			Log.d(tag, string);
	}

	public static void i(String tag, String string) {
		if (isLogEnable && logLevel <= Log.INFO)
			Log.i(tag, string);
	}

	public static void w(String tag, String string) {
		if (isLogEnable && logLevel <= Log.WARN)
			Log.w(tag, string);

	}

	public static void e(String tag, String string) {
		if (isLogEnable && logLevel <= Log.ERROR)
			Log.e(tag, string);
	}

	/**
	 * Logs the throwable alone, with no message text.
	 */
	public static void w(String tag, Throwable tr) {
		if (isLogEnable && logLevel <= Log.WARN)
			Log.w(tag, tr);

	}

	////////////////////////////////
	// with throwable
	////////////////////////////////

	public static void v(String tag, String string, Throwable tr) {
		if (isLogEnable && logLevel <= Log.VERBOSE)
			Log.v(tag, string, tr);
	}

	public static void d(String tag, String string, Throwable tr) {
		if (isLogEnable && logLevel <= Log.DEBUG)
			Log.d(tag, string, tr);
	}

	public static void i(String tag, String string, Throwable tr) {
		if (isLogEnable && logLevel <= Log.INFO)
			Log.i(tag, string, tr);
	}

	public static void w(String tag, String string, Throwable tr) {
		if (isLogEnable && logLevel <= Log.WARN)
			Log.w(tag, string, tr);

	}

	public static void e(String tag, String string, Throwable tr) {
		if (isLogEnable && logLevel <= Log.ERROR)
			Log.e(tag, string, tr);
	}

}
