/*
 * Debug logging that reads SnappPlugin.isDebug on every call, so turning the flag on or off takes
 * effect at once.
 */
package com.bradelix.utils;

import android.util.Log;

/**
 * Debug log of the SDK, printed only while SnappPlugin.isDebug is set.
 */
public class SystemOut {
	private static final String TAG = "SnappSDK";

	public static void print(String msg) {
		if (com.bradelix.out.SnappPlugin.isDebug) {
			Log.d(TAG, msg);
		}
	}

	/** msg followed by a duration in milliseconds. */
	public static void print(String msg, long time) {
		// For example, print("decode", 12) logs "decode 12ms".
		print(msg + " " + time + "ms");
	}
}
