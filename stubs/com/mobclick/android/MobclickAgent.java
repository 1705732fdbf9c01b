/*
 * Stand-in for the MobclickAgent analytics SDK, which no package registry serves.
 * It only writes to the log what the real agent would send to its server.
 */
package com.mobclick.android;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

	private static final String TAG = "MobclickAgent";

	public static void onError(Context context) {
		Log.i(TAG, "onError: " + context.getClass().getName());
	}

	public static void onResume(Context context) {
		Log.i(TAG, "onResume: " + context.getClass().getName());
	}

	public static void onPause(Context context) {
		Log.i(TAG, "onPause: " + context.getClass().getName());
	}
}
