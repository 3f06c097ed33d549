package com.ixnelio.framework.log;

import android.util.Log;

/**
 * android.util.Log that also takes a null message (often e.getMessage()), logging it as "null".
 */
public class Logger {

	public static void d(String tag, String msg) {
		// Through String.valueOf, a null message logs as the text "null", so e.getMessage() can be
		// passed as it is.
		Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, String.valueOf(msg), tr);
	}
}
