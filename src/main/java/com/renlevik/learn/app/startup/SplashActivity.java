package com.renlevik.learn.app.startup;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.renlevik.android.crashreporting.SayHiCrash;
import com.renlevik.learn.R;
import com.renlevik.learn.app.SayHiLearnApplicationContext;
import com.renlevik.learn.app.onboarding.OnboardingController;
import com.renlevik.learn.app.shared.ErrorNotice;
import com.renlevik.learn.app.shared.LearnPreferencesFactory;
import com.renlevik.learn.service.LearningServiceRestClient;

public class SplashActivity extends Activity {
    private static final String LOGGER_TAG = SplashActivity.class.getSimpleName();

    private static final int FADE_LENGTH = 1200;

    /** The handler onCreate installs, so that a later start does not wrap it again. */
    private static Thread.UncaughtExceptionHandler reportingExceptionHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize activity
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_splash);
        ErrorNotice.initializeWithContext(this);

        // Are we init in screenshot mode?
        if (this.getIntent().getBooleanExtra("Screenshots", false)) {
            SayHiLearnApplicationContext.setIsTakingScreenshots(true);
        }

        // Setup uncaught exception handler for logging, once a process: it hands the exception on
        // to the handler it replaced, which ends the process
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (previousHandler == null || previousHandler != reportingExceptionHandler) {
            reportingExceptionHandler = new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable ex) {
                    SayHiCrash.report(ex);
                    if (previousHandler != null) {
                        previousHandler.uncaughtException(t, ex);
                    }
                }
            };
            Thread.setDefaultUncaughtExceptionHandler(reportingExceptionHandler);
        }

        // Show warnings in log if not currently running on PROD
        if (LearningServiceRestClient.currentServiceEnvironment() != LearningServiceRestClient.ServiceEnvironment.PROD) {
            Log.e(LOGGER_TAG, "WARNING: The service environment is not PROD");
            switch (LearningServiceRestClient.currentServiceEnvironment()) {
                case LOCALHOST: {
                    Log.e(LOGGER_TAG, "Service environment is LOCALHOST. This will only execute on the simulator.");
                    //If this is a real device, warn that network calls will fail
                    if (!Build.MANUFACTURER.equals("unknown"))
                        Log.e(LOGGER_TAG, "Device (" + Build.MANUFACTURER + ") does not appear to be an emulator, LOCALHOST environment will likely fail.");

                    break;
                }
                case DEV: {
                    Log.e(LOGGER_TAG, "Service environment is DEV. Do not distribute beyond internal testing.");
                    break;
                }
                case BETA: {
                    Log.e(LOGGER_TAG, "Service environment is BETA. Do not distribute to prod.");
                    break;
                }
                // An unrecognized environment returns from onCreate here, so the launch time is
                // not recorded and bootstrapping never starts.
                default: {
                    Log.e(LOGGER_TAG, "Service environment is UNKNOWN! Behavior may be unexpected. Please audit configuration.");
                    return;
                }
            }
        }

        // Record the launch time
        LearnPreferencesFactory.setLastLaunchTimeMS(System.currentTimeMillis());

        // Commence application boostrapping
        loadBootstrapData();
    }

    /**
     * Runs StartupBootstrapTask and, once it reports completion, sends the user to the error
     * screen or to the next onboarding activity.
     */
    private void loadBootstrapData() {
        // Commence data bootstrapping
        final SplashActivity context = this;
        new StartupBootstrapTask(new BootCallback() {
            @Override
            public void completed() {
                // completed() is called from the task's worker thread, and activities must be
                // started from the UI thread.
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //Check to see if the user was loaded. If not, show an error
                        if (SayHiLearnApplicationContext.getCurrentUser() == null) {
                            Intent errorIntent = new Intent(context, ErrorStateActivity.class);
                            SplashActivity.this.startActivity(errorIntent);
                            context.finish();
                            return;
                        }

                        //Normal experience
                        Intent goToActivityIntent = new Intent(context, OnboardingController.instance().determineNextActivity());

                        // The first-launch flag is cleared only after a user has loaded, so a
                        // failed first startup still counts as the first launch next time.
                        if (LearnPreferencesFactory.isFirstLaunch())
                            // Only the first launch goes without the splash marker
                            LearnPreferencesFactory.setIsFirstLaunch(false);
                        else
                            goToActivityIntent.putExtra("launchedFromSplash", true);

                        // Navigate to the next activity
                        SplashActivity.this.startActivity(goToActivityIntent);

                        // Finish Splash Activity if not already done
                        context.finish();
                    }
                });
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    /**
     * Called exactly once per bootstrap task, from a background thread, whether loading succeeded
     * or not.
     */
    public interface BootCallback {
        void completed();
    }
}
