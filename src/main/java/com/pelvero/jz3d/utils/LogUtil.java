/*
 * Logs debug and error lines under one tag, and formats the message with String.format first.
 */
package com.pelvero.jz3d.utils;

import android.util.Log;

public class LogUtil {

    private static final String TAG = "jz3d";

    public static void LOGD(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }

    public static void LOGE(String format, Object... args) {
        Log.e(TAG, String.format(format, args));
    }
}
