/*
 * Thin pass-through to android.util.Log at debug and error level, under the caller's tag.
 */
package com.sollarix.utils;

import android.util.Log;

/**
 * SDK 日志输出
 */
public class SDKLogger {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
