/*
 * Shows and edits the daily reminder setting: an on/off switch and a tappable time label, both
 * backed by LearnPreferencesFactory. onViewCreated reads the saved state. It wires the switch to
 * schedule or cancel a DailyReminderReceiver alarm through ReminderManager, and wires the label to
 * a TimePickerDialog. The hr and min fields are shared by the switch listener, the dialog and its
 * callback, so whichever last set them decides the time a re-enabled reminder uses. updateTime
 * renders those fields as a 12-hour label.
 */
package com.renlevik.learn.app.account;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.renlevik.learn.R;
import com.renlevik.learn.app.reminders.DailyReminderReceiver;
import com.renlevik.learn.app.reminders.ReminderManager;
import com.renlevik.learn.app.shared.LearnPreferencesFactory;
import com.renlevik.learn.metrics.Metrics;

public class RemindersFragment extends Fragment {

    private static final String LOGGER_TAG = "RemindersFragment";

    private SwitchCompat remindersSwitch;
    private LinearLayout remindersTimeRow;
    /**
     * Default of 19:00. onViewCreated overwrites both fields from the stored time string before
     * any listener can read them.
     */
    private int hr = 19;
    private int min = 0;
    private String metricsActivity = "Profile";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reminders, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        remindersTimeRow = (LinearLayout) view.findViewById(R.id.reminders_time_row);
        remindersSwitch = (SwitchCompat) view.findViewById(R.id.reminders_switch);

        final boolean remindersOn = LearnPreferencesFactory.isRemidersOn();
        // Runs before the listener is attached, so restoring the switch to its saved state here
        // neither writes the preference nor reschedules the alarm.
        configureRemindersUI(remindersOn);

        remindersSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LearnPreferencesFactory.setRemindersOn(isChecked);
                // Calls setChecked with the value the switch already holds, which does not fire
                // this listener again.
                configureRemindersUI(isChecked);
                if (isChecked) {
                    ReminderManager.setReminder(getContext(), DailyReminderReceiver.class, hr, min);
                } else {
                    ReminderManager.cancelReminder(getContext(), DailyReminderReceiver.class);
                }
            }
        });

        String timeString = LearnPreferencesFactory.getRemindersTime();
        // Expects "hour:minute" as written by onTimeSet. For example, "7:5" parses to hr 7 and min
        // 5, so unpadded values are fine.
        String[] timeSplit = timeString.split(":");
        hr = Integer.parseInt(timeSplit[0]);
        min = Integer.parseInt(timeSplit[1]);
        updateTime(hr, min);

        TextView timeLabel = (TextView) view.findViewById(R.id.reminders_time_label);
        timeLabel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Metrics.LogEvent("RemindersActivity.TimeSelection");
                createdDialog().show();
            }
        });
    }

    private void configureRemindersUI(boolean remidersOn) {
        if (remidersOn) {
            remindersTimeRow.setVisibility(View.VISIBLE);
        } else {
            remindersTimeRow.setVisibility(View.INVISIBLE);
        }
        remindersSwitch.setChecked(remidersOn);
    }

    protected Dialog createdDialog() {
        // Passing false opens the picker in 12-hour mode, starting at the current hr and min.
        return new TimePickerDialog(getContext(), R.style.TimePickerDialog, timePickerListener, hr, min, false);
    }

    private android.app.TimePickerDialog.OnTimeSetListener timePickerListener =new android.app.TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
            hr = selectedHour;
            min = selectedMinute;
            String timeString = String.format("%d:%d", hr, min);
            // Stores the time unpadded, e.g. 7:05 PM is saved as "19:5", which matches the split
            // in onViewCreated.
            LearnPreferencesFactory.setRemindersTime(timeString);
            ReminderManager.setReminder(getContext(), DailyReminderReceiver.class, hr, min);
            updateTime(hr, min);
        }
    };

    /**
     * Converts a 24-hour time to a label: hour 19 with min 5 gives "7:05 PM", hour 0 gives "12:..
     * AM", and hour 12 stays "12:.. PM". It finds the label through getView(), so it only works
     * once the fragment's view exists.
     */
    private void updateTime(int hour, int min) {
        String timeString;
        final String dayPeriod;
        final int normalizedHour;
        if (hour > 12) {
            normalizedHour = hour - 12;
            dayPeriod = "PM";
        } else if (hour == 0) {
            normalizedHour = 12;
            dayPeriod = "AM";
        } else {
            normalizedHour = hour;
            if (hour == 12) {
                dayPeriod = "PM";
            } else {
                dayPeriod = "AM";
            }
        }

        // Pads single-digit minutes, so 5 shows as "05".
        String minuteString = min < 10 ? "0" + min : String.valueOf(min);
        timeString = normalizedHour + ":" + minuteString + " " + dayPeriod;

        TextView timeLabel = (TextView) getView().findViewById(R.id.reminders_time_label);
        timeLabel.setText(timeString);
    }
}
