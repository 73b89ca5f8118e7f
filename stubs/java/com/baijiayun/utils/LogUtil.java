/*
 * Stand-in for the BaiJiaYun log utility (com.baijiayun.utils.LogUtil), outside code of the BLive
 * SDK: writes to android.util.Log.
 */
package com.baijiayun.utils;

import android.util.Log;

public class LogUtil {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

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
