/*
 * Once init installs it as the process's default uncaught-exception handler, it logs the full
 * stack trace of any uncaught exception. It then passes the same thread and exception to the
 * handler that was installed before, so that handler still sees them.
 */
package com.garrolor.cloud.android.business.util;

import android.content.Context;

/**
 * Logs an uncaught exception before handing it on to the handler that was there before.
 */
public class ErrorReporter implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler previousHandler;

    public void init(Context context) {
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        DRLog.i("GarroLor", "Uncaught exception: " + android.util.Log.getStackTraceString(exception));
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, exception);
        }
    }
}
