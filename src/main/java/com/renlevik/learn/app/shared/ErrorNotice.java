/*
 * Shows user-facing error messages and records each one as a metrics event. initializeWithContext
 * stores one static activity. Both showNotice overloads use that activity to resolve string ids
 * and to show the toast. Until it is set, a notice reaches only the log and an 'uninitialized'
 * metrics event. showErrorDialog takes its own activity instead of the stored one, so it works
 * before initialization too.
 */
package com.renlevik.learn.app.shared;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.renlevik.learn.R;
import com.renlevik.learn.app.SayHiLearnApplicationContext;
import com.renlevik.learn.metrics.Metrics;

import java.util.HashMap;
import java.util.Map;

public class ErrorNotice {
    private static final String LOGGER_TAG = "ErrorNotice";
    private static Activity sharedContext;

    public static void initializeWithContext(Activity context) {
        ErrorNotice.sharedContext = context;
    }

    public static void showNotice(int noticeStringResourceId) {
        // Uninitialized, the id stands in for the text in the log.
        String notice = sharedContext != null ? sharedContext.getString(noticeStringResourceId) : String.valueOf(noticeStringResourceId);
        ErrorNotice.showNotice(notice);
    }

    /**
     * The message is always logged first. With a stored activity it shows a long toast, skipped
     * while screenshots are being taken, and the metrics event with the message is recorded even
     * when the toast is skipped.
     */
    public static void showNotice(String notice) {
        Log.d(LOGGER_TAG, "Show Notice: " + notice);
        if (sharedContext != null) {
            if (!SayHiLearnApplicationContext.isTakingScreenshots()) {
                Toast toast = Toast.makeText(sharedContext, notice, Toast.LENGTH_LONG);
                toast.show();
            }
            Map<String, String> params = new HashMap<>();
            params.put("message", notice);
            Metrics.LogEvent("ErrorNotice.showNotice", params);
        } else {
            Log.e(LOGGER_TAG, "CRITICAL: Error Notice could not be shown as it has not yet been initialized!");
            Metrics.LogEvent("ErrorNotice.showNotice.unitialized");
        }
    }

    /**
     * Builds a modal alert with the service error title and an OK button that only dismisses it.
     * The metrics event records both the resolved text and the resource id.
     */
    public static void showErrorDialog(int errorMessageId, Activity activity){
        String errorMessage = activity.getString(errorMessageId);
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        String alertDialogTitle = activity.getString(R.string.service_error_dialog_title);
        dialog.setTitle(alertDialogTitle);
        dialog.setMessage(errorMessage);
        dialog.setPositiveButton(activity.getString(R.string.alert_btn_positive), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // no-op
            }
        });
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
        Map<String, String> properties = new HashMap<>();
        properties.put("message", Metrics.StringOrNull(errorMessage));
        properties.put("messageId", String.valueOf(errorMessageId));
        Metrics.LogEvent("ErrorNotice.showErrorDialog", properties);
    }
}
