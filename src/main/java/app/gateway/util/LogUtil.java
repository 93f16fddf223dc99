/*
 * Sends messages of any type to android.util.Log at debug, info or error level under TAG, and
 * String.valueOf turns a null message into the text "null".
 */
package app.gateway.util;

import android.util.Log;

/**
 * Writes the SDK's log lines to android.util.Log under one tag.
 */
public class LogUtil {

    public static final String TAG = "TcmSdk";

    public static void debug(Object message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void info(Object message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void error(Object message) {
        Log.e(TAG, String.valueOf(message));
    }
}
