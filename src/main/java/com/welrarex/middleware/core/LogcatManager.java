/*
 * Formats with String.format and logs at info level under one tag; a format that does not fit its
 * arguments throws.
 */
package com.welrarex.middleware.core;

import android.util.Log;

public class LogcatManager {
    private static final String TAG = "Middleware";

    public static void printLogcat(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }
}
