/*
 * Finds which store installed the app by reading the installer package name from the package
 * manager and comparing it with two known installer names. Any other name, including none, is
 * logged at info level and reported as UNKNOWN.
 */
package com.renlevik.android.utils;

import android.content.Context;
import android.util.Log;

public class StoreIdentifier {

    private final static String LOGGER_TAG = "StoreIdentifier";
    private final static String GOOGLE_PLAY_INSTALLER = "com.android.vending";
    private final static String AMZN_INSTALLER = "com.amazon.venezia";

    public static String getAppInstallerPackageName(Context context){
        return context.getPackageManager().getInstallerPackageName(context.getPackageName());
    }

    public enum AppStore {
        UNKNOWN,
        GOOGLE_PLAY,
        AMAZON_APP_STORE
    }

    public static AppStore getAppStore(Context context) {
        AppStore store = AppStore.UNKNOWN;

        String installer = getAppInstallerPackageName(context);

        // The constant is the receiver of equals, so a null installer name matches neither branch
        // and ends in UNKNOWN rather than a NullPointerException.
        if (GOOGLE_PLAY_INSTALLER.equals(installer)){
            store = AppStore.GOOGLE_PLAY;
        } else if (AMZN_INSTALLER.equals(installer)){
            store = AppStore.AMAZON_APP_STORE;
        } else {
            String message = String.format("Could not determine app store for installer package name: %s", installer);
            Log.i(LOGGER_TAG,message);
        }

        return store;
    }
}
