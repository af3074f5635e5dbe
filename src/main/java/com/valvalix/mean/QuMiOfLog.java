/*
 * Thin static wrappers that pass a tag and message straight to Android's Log at info and error
 * level.
 */
package com.valvalix.mean;

import android.util.Log;

/**
 * SDK 的日志输出
 */
public class QuMiOfLog {

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
