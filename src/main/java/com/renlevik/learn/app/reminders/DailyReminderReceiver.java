/*
 * Handles the daily alarm broadcast: it works out how many whole days have passed since the app
 * was last launched, picks a message for that gap from numbered string resources, and posts a
 * notification that opens the splash screen. Message lists are gathered by probing resource names
 * with a rising numeric suffix, one is chosen at random, and language placeholders are filled in
 * for the selected language. Every broadcast is logged to metrics, including those where no
 * notification is shown.
 */
package com.renlevik.learn.app.reminders;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.renlevik.learn.R;
import com.renlevik.learn.app.shared.LearnPreferencesFactory;
import com.renlevik.learn.app.shared.StringUtils;
import com.renlevik.learn.app.startup.SplashActivity;
import com.renlevik.learn.metrics.Metrics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class DailyReminderReceiver extends BroadcastReceiver {

    /**
     * Serves as both the PendingIntent request code and the notification id, here and in
     * ReminderManager.
     */
    public static int DAILY_REMINDER_REQUEST_CODE = 500;

    private static String TAG = "AlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Days Since Last Launch
        Calendar lastLaunchDate = Calendar.getInstance();
        lastLaunchDate.setTimeInMillis(LearnPreferencesFactory.getLastLaunchTimeMS());
        // Whole days only: a last launch 47 hours ago gives 1.
        int days = daysBetween(lastLaunchDate, Calendar.getInstance());
        Log.i(TAG,"Days Since Launch: "+days);

        // Notification Message
        List<String> reminderContent = getMessagesForPrefix("reminder_content_",context);
        List<String> reminderReengage = getMessagesForPrefix("reminder_reengage_",context);
        List<String> reminderApology = getMessagesForPrefix("reminder_apology_",context);
        String title = null;
        String message = null;

        // Gaps of 3 days or less, negative ones included, get regular content; 4 gets an apology;
        // 7, 14 and 30 get re-engagement text. Any other gap, such as 5 or 10, leaves message
        // null, so no notification is posted.
        if(days <= 3) {
            message = chooseRandomMessage(reminderContent);
        }
        if(days==4) {
            message = chooseRandomMessage(reminderApology);
        } else if(days == 7) {
            message = chooseRandomMessage(reminderReengage);
        } else if(days == 14) {
            message = chooseRandomMessage(reminderReengage);
        } else if(days == 30) {
            message = chooseRandomMessage(reminderReengage);
        }

        Log.i(TAG,"Notification Message: "+message);
        // Only a chosen message leads to a notification; the metrics event below is logged either
        // way.
        if(message!=null) {
            Class<?> nextActivity = SplashActivity.class;
            com.renlevik.learn.service.LanguageCode l2 = LearnPreferencesFactory.getSelectedL2();
            message = StringUtils.getStringWithLanguageSubstitutions(message,l2,context);
            title = context.getString(R.string.reminder_title);
            showNotification(context, nextActivity, title, message);
        }

        Map<String, String> properties = new HashMap<String, String>();
        properties.put("content", Metrics.StringOrNull(message));
        properties.put("daysSinceLastLaunch", String.valueOf(days));
        Metrics.LogEvent("Daily Reminder.Receive", properties);
    }

    public int daysBetween(Calendar from, Calendar to) {
        long fromInMilli = from.getTimeInMillis();
        long toInMilli = to.getTimeInMillis();
        // Divides the millisecond difference by 86,400,000 and truncates toward zero, so partial
        // days are dropped.
        return (int)((toInMilli - fromInMilli)/(1000*60*60*24));
    }

    public String chooseRandomMessage(List<String> messages) {
        Random random = new Random();
        // The list must be non-empty, since Random.nextInt requires a positive bound.
        return messages.get(random.nextInt(messages.size()));
    }

    private List<String> getMessagesForPrefix(String prefix, Context ctx) {
        List<String> messages = new ArrayList<String>();
        int offset = 1;
        int id = 0;
        // Looks up prefix1, prefix2 and so on until a name is not found and getIdentifier returns
        // 0; a gap ends the scan, so with _1, _2 and _4 defined only two messages are returned.
        do {
            id = ctx.getResources().getIdentifier(prefix + offset, "string", ctx.getApplicationInfo().packageName);
            if(id != 0) {
                messages.add(ctx.getString(id));
                offset++;
            }
        } while(id!=0);
        return messages;
    }

    public void showNotification(Context ctx, Class<?> nextActivity, String title, String message) {
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Intent launchApp = new Intent(ctx, nextActivity);
        // If the splash activity is already in the task, the activities above it are closed
        // instead of a second copy being stacked on top.
        launchApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
        // Adds the parent activities declared for the target, so Back from the opened screen
        // follows that chain.
        stackBuilder.addParentStack(nextActivity);
        stackBuilder.addNextIntent(launchApp);
        PendingIntent contentIntent = stackBuilder.getPendingIntent(
                DailyReminderReceiver.DAILY_REMINDER_REQUEST_CODE,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        Notification notification =
                new NotificationCompat.Builder(ctx)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(soundUri)
                        .setSmallIcon(R.mipmap.ic_launcher_learn)
                        .setContentIntent(contentIntent)
                        .build();
        NotificationManager notificationManager =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed id means each new reminder replaces the previous notification instead of adding
        // another.
        notificationManager.notify(DailyReminderReceiver.DAILY_REMINDER_REQUEST_CODE, notification);

        Map<String, String> properties = new HashMap<String, String>();
        properties.put("title", Metrics.StringOrNull(title));
        properties.put("content", Metrics.StringOrNull(message));
        Metrics.LogEvent("Daily Reminder.Show Notification", properties);
    }

}
