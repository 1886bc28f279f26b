package com.renlevik.learn.metrics;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main (UI) thread from any thread.
 */
public class ThreadUtils {

    private static final String LOGGER_TAG = "ThreadUtils";

    private static final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * Runs the runnable at once when called on the main thread. From any other thread it is posted
     * to the main looper and this returns without waiting for it.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainThreadHandler.post(runnable);
        }
    }
}
