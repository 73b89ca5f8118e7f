/*
 * Static wrappers over android.util.Log that log under a fixed default tag, or a caller tag, and
 * drop every message while the shared enable flag is false.
 */
package com.baijiayun.blive.utils;

import android.text.TextUtils;
import android.util.Log;

/**
 * 日志工具
 */
public class BLiveLogger {
    /**
     * Global switch, public and mutable, checked on each call, so setting it false silences every
     * level at once for all callers.
     */
    public static boolean enable = true;

    private static final String TAG = "BLive";

    public static void d(String msg) {
        if (enable) {
            Log.d(TAG, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (enable) {
            // A null or empty tag falls back to the default tag, so callers may pass null here.
            tag = !TextUtils.isEmpty(tag) ? tag : TAG;
            Log.d(tag, msg);
        }
    }

    public static void e(String msg) {
        if (enable) {
            Log.e(TAG, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (enable) {
            tag = !TextUtils.isEmpty(tag) ? tag : TAG;
            Log.e(tag, msg);
        }
    }

    public static void e(Exception e) {
        if (enable) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public static void e(String msg, Exception e) {
        if (enable) {
            Log.e(TAG, msg, e);
        }
    }

    public static void w(String msg) {
        if (enable) {
            Log.w(TAG, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (enable) {
            Log.w(tag, msg);
        }
    }

    public static void i(String msg) {
        if (enable) {
            Log.i(TAG, msg);
        }
    }

    public static void v(String msg) {
        if (enable) {
            Log.v(TAG, msg);
        }
    }

    public static void wtf(String msg) {
        if (enable) {
            Log.wtf(TAG, msg);
        }
    }

}
