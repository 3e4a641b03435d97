/*
 * Writes debug messages to the Android log under one fixed tag.
 */
package com.tordetix.core.util;

public class Log {
	public static final String TAG = "tordetix";

	public static void debug(String message) {
		android.util.Log.d(TAG, message);
	}
}
