/*
 * Sends debug, warning and error messages to the Android log, each under the one SplitRum tag.
 */
package io.split.android.rum.logger;

import android.util.Log;

public class Logger {
    private static final String TAG = "SplitRum";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
