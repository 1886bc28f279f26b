/*
 * Onboarding screen that lets the user pick a daily reminder time, then either schedules a
 * repeating reminder or cancels any existing one before moving on. The hr and min fields start at
 * 19:00 and are shared by the time picker callback, the label formatter and the continue handler,
 * so whatever the picker last set is what gets scheduled. Both buttons set the REMINDERS bit in
 * the onboarding mask and then ask the onboarding controller for the next activity; stepIsComplete
 * reads that same bit back.
 */
package com.renlevik.learn.app.onboarding;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import com.renlevik.learn.R;
import com.renlevik.learn.app.reminders.DailyReminderReceiver;
import com.renlevik.learn.app.reminders.ReminderManager;
import com.renlevik.learn.app.shared.LearnBaseActivity;
import com.renlevik.learn.app.shared.LearnPreferencesFactory;
import com.renlevik.learn.app.shared.NavigationAnimation;
import com.renlevik.learn.metrics.Metrics;

public class RemindersActivity extends LearnBaseActivity implements OnboardingActivity {

    private static final String LOGGER_TAG = "RemindersActivity";

    private Context context;
    /**
     * Reminder time in 24-hour form; 19 and 0 mean 7:00 PM until the picker changes them.
     */
    private int hr = 19;
    private int min = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminders_onboarding);
        Metrics.LogEvent("RemindersActivity.onCreate");
        // bind UI elements
        Button continueButton      = (Button)findViewById(R.id.reminders_continue_button);
        Button skipButton          = (Button)findViewById(R.id.reminders_skip_button);
        TextView timeLabel         = (TextView)findViewById(R.id.reminders_time_label);
        // Fills the label with the default time before any user choice, giving "7:00 PM".
        updateTime(hr,min);

        this.context = this;
        final Context context = this;

        final RemindersActivity thisActivity = this;

        // wire button handlers
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Metrics.LogEvent("RemindersActivity.Continue");
                // Schedules with the current hr and min, so the time shown on the label is the one
                // used; setReminder cancels any earlier alarm itself.
                ReminderManager.setReminder(context, DailyReminderReceiver.class, hr, min);
                // OR-ing keeps the bits of steps already done and adds this one; setting it again
                // changes nothing.
                LearnPreferencesFactory.setOnboardingStateMask(
                        LearnPreferencesFactory.getOnboardingStateMask() | OnboardingState.REMINDERS.getMaskValue());

                Intent nextIntent = determineNextIntent(context);
                startActivity(nextIntent);
                NavigationAnimation.forwardSlideAnimation(thisActivity);
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Metrics.LogEvent("RemindersActivity.Skip");
                // Skipping still counts the step as done, but turns off any reminder left over
                // from an earlier run.
                ReminderManager.cancelReminder(context, DailyReminderReceiver.class);
                LearnPreferencesFactory.setOnboardingStateMask(
                        LearnPreferencesFactory.getOnboardingStateMask() | OnboardingState.REMINDERS.getMaskValue());

                Intent nextIntent = determineNextIntent(context);
                startActivity(nextIntent);
                NavigationAnimation.forwardSlideAnimation(thisActivity);
            }
        });

        timeLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Metrics.LogEvent("RemindersActivity.TimeSelection");
                createdDialog().show();
            }
        });
    }

    /**
     * Stores the chosen time both in the fields and in preferences; the stored string is not
     * zero-padded, so 19:05 is saved as "19:5".
     */
    private TimePickerDialog.OnTimeSetListener timePickerListener =
            new TimePickerDialog.OnTimeSetListener()
            {
                @Override
                public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
                    hr = selectedHour;
                    min = selectedMinute;
                    // set the desired reminder time
                    LearnPreferencesFactory.setRemindersTime(String.format("%d:%d", hr, min));
                    // update UI
                    updateTime(hr,min);
                }
            };

    public static Intent determineNextIntent(Context context) {
        return new Intent(context, OnboardingController.instance()
                .determineNextActivity());
    }

    /**
     * Opens the picker at the current hr and min in 12-hour mode (the final false), so reopening
     * it shows the last choice.
     */
    protected Dialog createdDialog() {
        return new TimePickerDialog(this, R.style.TimePickerDialog, timePickerListener, hr, min,
                false);
    }
    /**
     * Converts a 24-hour time into a 12-hour label: 19:05 becomes "7:05 PM", 0:30 becomes "12:30
     * AM" and 12:00 stays "12:00 PM".
     */
    private void updateTime(int hours, int mins) {
        String timeSet = "";
        if (hours > 12) {
            hours -= 12;
            timeSet = "PM";
        } else if (hours == 0) {
            hours += 12;
            timeSet = "AM";
        } else if (hours == 12)
            timeSet = "PM";
        else
            timeSet = "AM";

        String minutes = "";
        // Pads single-digit minutes so 5 shows as "05".
        if (mins < 10)
            minutes = "0" + mins;
        else
            minutes = String.valueOf(mins);

        // Append in a StringBuilder
        String aTime = new StringBuilder().append(hours).append(':')
                .append(minutes).append(" ").append(timeSet).toString();

        TextView timeLabel         = (TextView)findViewById(R.id.reminders_time_label);
        timeLabel.setText(aTime);
    }

    @Override
    public boolean stepIsComplete() {
        int onboardingStepMask = LearnPreferencesFactory.getOnboardingStateMask();
        return OnboardingState.REMINDERS.isComplete(onboardingStepMask);
    }


}
