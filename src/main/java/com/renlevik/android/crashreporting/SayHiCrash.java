package com.renlevik.android.crashreporting;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;

/**
 * Wrapper for integrating Crashlytics and Flurry with android's Log class
 */
public class SayHiCrash {
    private static final String LOGGER_TAG = "SayHiCrash";
    /**
     * Provides a convenient method to forward logging to the appropriate logs
     */
    public static void logcat(int logLevel, String tag, String message) {
        // Only the error level reaches Crashlytics.log and Flurry; every other level goes to logcat alone.
        switch (logLevel) {
            case Log.VERBOSE:
                Log.v(tag, message);
                break;
            case Log.DEBUG:
                Log.d(tag, message);
                break;
            case Log.INFO:
                Log.i(tag, message);
                break;
            case Log.WARN:
                Log.w(tag, message);
                break;
            case Log.ERROR:
                Log.e(tag, message);
                Crashlytics.log(message);
                FlurryAgent.onError("ERR", message, tag);
                break;
            // Any other int, such as Log.ASSERT (7), is logged at debug after a warning under this
            // class's own tag.
            default:
                Log.w(LOGGER_TAG, "Crash reporting received an invalid log level. Downgrading to debug.");
                Log.d(tag, message);
                break;
        }
    }

    /**
     * This method will forward a request to send an error to Crashlytics and Flurry
     */
    public static void report(Throwable error) {
        Log.e("Crash", "Crash", error);
        Crashlytics.logException(error);
        // Flurry gets the throwable itself under the "EXC" id; getMessage() may be null.
        FlurryAgent.onError("EXC", error.getMessage(), error);
    }
}
