package com.gensee.utils;

import android.util.Log;

/**
 * Stands in for the Gensee SDK's logger: logs through android.util.Log.
 */
public class GenseeLog {
	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
