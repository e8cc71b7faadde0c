package com.zenvira.log;

import android.util.Log;

/**
 * Log helpers of the library: each passes to android.util.Log at its level.
 */
public class L {

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
