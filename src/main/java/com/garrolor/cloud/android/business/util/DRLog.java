/*
 * Wraps Android's Log at the info and debug levels. String.valueOf makes a null message log as the
 * text "null".
 */
package com.garrolor.cloud.android.business.util;

import android.util.Log;

/**
 * The app's log: i for information, log for the services' trace.
 */
public class DRLog {

    public static void i(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void log(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }
}
