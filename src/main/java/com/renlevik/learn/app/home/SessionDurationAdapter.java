/*
 * Backs the session-duration spinner with a fixed list of minute values, labelling each one as the
 * number followed by the localized short minutes label. Callers use getDurations to turn a
 * selected position back into minutes, as HomeStartLearningFragment does.
 */
package com.renlevik.learn.app.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renlevik.learn.R;

public class SessionDurationAdapter extends ArrayAdapter<String> {
    /**
     * Static, so it is shared by every adapter; positions 0, 1 and 2 stand for 10, 15 and 20
     * minutes, and getCount follows its length.
     */
    private static int[] durations = { 10, 15, 20 };

    private Context context;

    private static final String LOGGER_TAG = "LanguageSelAdapter";

    public SessionDurationAdapter(Context context) {
        // The superclass receives the prebuilt labels, while getView formats the same text again
        // from durations by position.
        super(context, R.layout.duration_spinner_item, getDurationStr(context));
        this.context = context;
    }

    public static String[] getDurationStr(Context context) {
        String[] durationStr = new String[durations.length];

        for (int i = 0; i < durationStr.length; i++) {
            durationStr[i] = String.format("%d %s", durations[i], context.getString(R.string.minutes_short_label));
        }

        return durationStr;
    }

    public int[] getDurations() {
        return durations;
    }

    @Override
    public int getCount(){
        return durations.length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses convertView when one is given, and casts the result to TextView, so
        // duration_spinner_item's root must be a TextView.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            convertView = inflater.inflate(R.layout.duration_spinner_item, parent, false);
        }

        TextView durationLabel = (TextView)convertView;
        durationLabel.setText(String.format("%d %s", durations[position], context.getString(R.string.minutes_short_label)));

        return convertView;
    }
}
