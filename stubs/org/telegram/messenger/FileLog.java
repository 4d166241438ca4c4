/*
 * Stand-in for the host app's file logger: writes to android.util.Log.
 */
package org.telegram.messenger;

import android.util.Log;

public class FileLog {

    private static final String TAG = "FileLog";

    /**
     * Logs each message to logcat unconditionally, while the app's own logger writes only when
     * logging is enabled.
     */
    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(String message, Throwable e) {
        Log.e(TAG, message, e);
    }

    public static void e(Throwable e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
