/*
 * Schedules and cancels a once-a-day alarm that delivers a broadcast to the given receiver class,
 * enabling or disabling that receiver component to match. setReminder always runs cancelReminder
 * first, so only one alarm is left, and then re-enables the receiver that the cancel step
 * disabled. Both methods record the on or off state in preferences.
 */
package com.renlevik.learn.app.reminders;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.renlevik.learn.app.shared.LearnPreferencesFactory;

import java.util.Calendar;

public class ReminderManager {

    public static void setReminder(Context ctx, Class<?> cls, int hr, int min) {
        // cancel already scheduled reminders
        cancelReminder(ctx,cls);

        Calendar now = Calendar.getInstance();
        Calendar setcalendar = Calendar.getInstance();
        setcalendar.set(Calendar.HOUR_OF_DAY, hr);
        setcalendar.set(Calendar.MINUTE, min);
        setcalendar.set(Calendar.SECOND, 0);
        // if the time has already passed today, start tomorrow
        if(setcalendar.before(now)) {
            setcalendar.add(Calendar.DATE, 1);
        }

        ComponentName receiver = new ComponentName(ctx, cls);
        PackageManager pm = ctx.getPackageManager();
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        Intent intent = new Intent(ctx, cls );
        // Same target and request code as in cancelReminder, so both methods address the same
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, DailyReminderReceiver.DAILY_REMINDER_REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // 24 hours in milliseconds
        long intervalMillis = 1000 * 60 * 60 * 24;
        // Inexact, so the system may shift delivery to batch alarms; it repeats every 86,400,000
        // ms.
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, setcalendar.getTimeInMillis(), intervalMillis, pendingIntent);
        LearnPreferencesFactory.setRemindersOn(true);
    }

    public static void cancelReminder(Context ctx, Class<?> cls) {
        ComponentName receiver = new ComponentName(ctx, cls);
        PackageManager pm = ctx.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

        Intent intent = new Intent(ctx, cls);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, DailyReminderReceiver.DAILY_REMINDER_REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Removes the scheduled alarm, then cancels the PendingIntent itself.
        am.cancel(pendingIntent);
        pendingIntent.cancel();
        LearnPreferencesFactory.setRemindersOn(false);
    }
}
