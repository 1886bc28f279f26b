/*
 * Robolectric tests of crash reporting: once the splash screen is shown, the default
 * uncaught-exception handler logs the exception under the Crash and Crashlytics tags, and
 * SayHiCrash.logcat writes each message at some log level while copying only errors to
 * Crashlytics.
 */
package com.renlevik.android.crashreporting;

import android.content.Intent;
import android.util.Log;

import com.renlevik.learn.app.startup.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import stubs.launcher.Host;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SayHiCrashTest {
    /** The tag's log lines as "level message". */
    private static List<String> log(String tag) {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            lines.add(item.type + " " + item.msg);
        return lines;
    }

    @Test
    public void splashSendsUncaughtExceptionsToTheCrashReport() {
        // Showing the splash replaces the process-wide handler, so the old handler is saved here
        // and restored in finally to keep other tests unaffected.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        try {
            Host.backend();
            Host.deviceSettings();
            Host.show(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
            IllegalStateException crash = new IllegalStateException("boom");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            // assertSame requires that the logged throwable is the exact exception object passed
            // in, not a wrapper or a copy.
            assertSame(crash, ShadowLog.getLogsForTag("Crash").get(0).throwable);
            assertSame(crash, ShadowLog.getLogsForTag("Crashlytics").get(0).throwable);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void logcatForwardsByLevelAndOnlyErrorsToCrashlytics() {
        SayHiCrash.logcat(Log.DEBUG, "T", "d");
        SayHiCrash.logcat(Log.WARN, "T", "w");
        SayHiCrash.logcat(Log.ERROR, "T", "e");
        SayHiCrash.logcat(Log.ASSERT, "T", "a");
        // The numbers are android.util.Log levels (3 DEBUG, 4 INFO, 5 WARN, 6 ERROR, 7 ASSERT):
        // the ASSERT message is logged at debug level, and the error reaches Crashlytics at info
        // level.
        assertEquals("[3 d, 5 w, 6 e, 3 a]", log("T").toString());
        assertEquals("[4 e]", log("Crashlytics").toString());
        assertEquals(1, log("SayHiCrash").size());
    }
}
