/*
 * Sends messages to android.util.Log under one shared, settable tag, gated by a static debug flag.
 */
package b00li.util;

import android.util.Log;

public class Logger {
    public static String TAG = "BonatvApplication";
    private static boolean _debug;

    public static void setTag(String tag) {
        // TAG is a public static, so a new tag applies to every later log call from any caller.
        TAG = tag;
    }

    /**
     * Nothing is logged unless _debug is set, and nothing in this class sets it.
     */
    public static void log(int level, String message) {
        if (!_debug) {
            return;
        }

        // ASSERT, and any level that is not one of the Log constants, is written at error level.
        switch (level) {
            case Log.VERBOSE:
                Log.v(TAG, message);
                break;
            case Log.DEBUG:
                Log.d(TAG, message);
                break;
            case Log.INFO:
                Log.i(TAG, message);
                break;
            case Log.WARN:
                Log.w(TAG, message);
                break;
            case Log.ERROR:
                Log.e(TAG, message);
                break;
            case Log.ASSERT:
                Log.e(TAG, message);
                break;
            default:
                Log.e(TAG, message);
        }
    }

}
