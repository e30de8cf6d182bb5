package com.sollarix.utils;

import android.util.Log;

/**
 * Uncaught-exception handler installed on first use. While open it reports the crash to the SDK
 * log; then the previous handler runs as before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = CrashHandler.class.getSimpleName();
    private static CrashHandler sInstance;
    private final Thread.UncaughtExceptionHandler mDefault;
    private volatile boolean open;

    private CrashHandler() {
        mDefault = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public static synchronized CrashHandler getInstance() {
        if (sInstance == null) {
            sInstance = new CrashHandler();
        }
        return sInstance;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (open) {
            SDKLogger.e(TAG, "crash in " + thread.getName() + ": " + Log.getStackTraceString(ex));
        }
        if (mDefault != null) {
            mDefault.uncaughtException(thread, ex);
        }
    }
}
