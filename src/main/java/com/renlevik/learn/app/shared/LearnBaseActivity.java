/*
 * Base activity that tracks network connectivity and offers helpers to open URIs and show alert
 * dialogs. onCreate registers a receiver for the system connectivity broadcast and routes its
 * callback, after logging, into the overridable networkConnectionChange hook. onDestroy
 * unregisters that receiver, so the two must stay paired. The URI helpers share one path: each int
 * overload resolves a string resource, and each string overload relies on intentForURI to build a
 * view intent and check that an installed activity can handle it.
 */
package com.renlevik.learn.app.shared;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.renlevik.android.networking.NetworkingConnectivityChangeReceiver;
import com.renlevik.android.networking.NetworkingUtils;
import com.renlevik.learn.R;

import java.util.List;

public abstract class LearnBaseActivity extends AppCompatActivity {
    private static final String LOGGER_TAG = "LearnBaseActivity";

    private NetworkingConnectivityChangeReceiver connectivityChangeReceiver;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is created per activity and kept in a field so onDestroy can unregister the
        // same instance; unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        connectivityChangeReceiver = new NetworkingConnectivityChangeReceiver(this);
        registerReceiver(connectivityChangeReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        connectivityChangeReceiver.setCallback(new NetworkingConnectivityChangeReceiver.NetworkingStateChangeCallback() {
            @Override
            public void onNetworkConnectedStateChanged(boolean connected) {
                Log.i(LOGGER_TAG, "Network Connected? " + connected);
                networkConnectionChange(connected);
            }
        });
    }

    protected void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(connectivityChangeReceiver);
    }

    /**
     * Provide hooks to subclasses for reacting to changes in network status
     * @param connected whether the newly changed state is connected
     */
    protected void networkConnectionChange(boolean connected) {
        // no-op
    }

    public boolean canViewIntentURI(int uriStringId) {
        String uri = getString(uriStringId);
        return canViewIntentURI(uri);
    }

    public boolean canViewIntentURI(String uri) {
        Intent intent = intentForURI(uri);
        return intent != null;
    }

    public Intent intentForURI(int uriStringId) {
        String uri = getString(uriStringId);
        return intentForURI(uri);
    }

    /**
     * Returns the view intent only when the package manager lists at least one activity for it,
     * and null otherwise, so canViewIntentURI is just a null check on this result; a URI whose
     * scheme no installed app handles yields null.
     */
    public Intent intentForURI(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        PackageManager packageManager = getApplicationContext().getPackageManager();
        List<ResolveInfo> matchingActivities =
                packageManager.queryIntentActivities(intent, 0);
        if (matchingActivities.size() > 0) {
            return intent;
        }
        return null;
    }

    public void viewIntentURI(int uriStringId) {
        String uri = getString(uriStringId);
        viewIntentURI(uri);
    }

    /**
     * Starting only a resolved intent keeps startActivity from throwing ActivityNotFoundException;
     * an unresolved URI is only logged.
     */
    public void viewIntentURI(String uri) {
        Log.d(getClass().toString(), "View URI " + uri);
        Intent intent = intentForURI(uri);
        if (intent != null) {
            startActivity(intent);
        } else {
            Log.e(LOGGER_TAG, "Could not find intent for URI: " + uri);
        }
    }

    public boolean isNetworkAvailable() {
        return NetworkingUtils.isNetworkAvailable(this);
    }

    /**
     * Builds and shows the dialog on the calling thread, so it has to be called from the UI
     * thread; the OK listener does nothing because alert buttons dismiss the dialog themselves.
     */
    public void showNoNetworkMessge() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String alertDialogTitle = getString(R.string.no_internet_dialog_title);
        String alertDialogBody = getString(R.string.no_internet_dialog_body);
        builder.setTitle(alertDialogTitle);
        builder.setMessage(alertDialogBody);
        builder.setPositiveButton(getString(R.string.alert_btn_positive), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // no-op
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Unlike showNoNetworkMessge, this posts the dialog build to the UI thread, so it can be
     * called from background callbacks; title and message are final because the runnable captures
     * them.
     */
    public void showErrorMessage(final String title, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(LearnBaseActivity.this);
                builder.setTitle(title);
                builder.setMessage(message);
                String okButtonTitle = getString(R.string.alert_btn_positive);
                builder.setPositiveButton(okButtonTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // no-op
                    }
                });
                builder.create().show();
            }
        });
    }
}
