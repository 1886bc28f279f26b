package com.renlevik.learn.metrics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Reports when the application as a whole enters the foreground or the background, by counting
 * the started activities. The constructor only registers for activity callbacks, so nothing is
 * reported until the first activity starts.
 */
public abstract class AbstractApplicationLifeCycleHelper {

    private static final String LOGGER_TAG = "AppLifeCycleHelper";

    /**
     * Activities between onStart and onStop. The app is in the foreground while this is above 0.
     */
    private int startedActivityCount = 0;
    /**
     * Set when the last activity stops only to be recreated (e.g. rotation), so that this
     * stop and the following start report nothing.
     */
    private boolean changingConfigurations = false;

    public AbstractApplicationLifeCycleHelper(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                startedActivityCount++;
                if (startedActivityCount == 1 && !changingConfigurations) {
                    applicationEnteredForeground();
                }
                changingConfigurations = false;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivityCount--;
                changingConfigurations = activity.isChangingConfigurations();
                if (startedActivityCount == 0 && !changingConfigurations) {
                    applicationEnteredBackground();
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

            @Override
            public void onActivityResumed(Activity activity) {}

            @Override
            public void onActivityPaused(Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {}
        });
    }

    /**
     * Called on the main thread when the first activity starts after none were started.
     */
    protected abstract void applicationEnteredForeground();

    /**
     * Called on the main thread when the last started activity stops.
     */
    protected abstract void applicationEnteredBackground();
}
