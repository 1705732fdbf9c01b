package com.ixvivel;

import android.util.Log;

/**
 * 日志输出
 */
public final class Logger {
    private static final String TAG = "ixvivel";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void d(Class cls, String msg) {
        Log.d(cls.getSimpleName(), String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void w(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void w(Class cls, String msg) {
        Log.w(cls.getSimpleName(), String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(Class cls, String msg) {
        Log.e(cls.getSimpleName(), String.valueOf(msg));
    }
}
