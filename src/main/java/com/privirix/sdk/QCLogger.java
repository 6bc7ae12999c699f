package com.privirix.sdk;

import android.util.Log;

/**
 * The SDK's log. Debug lines are written only after showDebugInfo, which AdditionManager calls
 * when the manifest's "debug" meta-data is true.
 */
public class QCLogger {
	public static final String TAG = "QCLogger";

	/**
	 * Once switched on, debug output stays on for the life of the process.
	 */
	private static boolean debugInfo = false;

	public static void showDebugInfo() {
		debugInfo = true;
	}

	public static void d(String msg) {
		if (debugInfo) {
			Log.d(TAG, msg);
		}
	}

	/**
	 * i and w always log, whatever debugInfo says.
	 */
	public static void i(Exception e) {
		Log.i(TAG, e.toString(), e);
	}

	public static void w(Exception e) {
		Log.w(TAG, e.toString(), e);
	}
}
