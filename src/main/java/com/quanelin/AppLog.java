/*
 * Writes SDK info messages to the Android log under the caller's tag.
 */
package com.quanelin;

import android.util.Log;

/**
 * SDK日志输出
 */
public class AppLog {
	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
