/*
 * Supplies the four localized issue descriptions for the feedback dropdown, together with their
 * server ids. getIssues is static so the fragment can rebuild the same list and look up a label by
 * position. ISSUE_IDS must keep the same length and order as that list.
 */
package com.renlevik.learn.app.session;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.renlevik.learn.R;
import com.renlevik.learn.app.shared.StringUtils;
import com.renlevik.learn.service.LanguageCode;

public class SessionFeedbackIssueAdapter extends ArrayAdapter<CharSequence> {
    //These arrays are tied on their indices
    public static String[] ISSUE_IDS = new String[] {"I1", "I2", "I3", "I4"};

    public SessionFeedbackIssueAdapter(Context context, LanguageCode l1, LanguageCode l2) {
        super(context, R.layout.session_feedback_issue_selected_item, getIssues(context, l1, l2));
    }

    public static String[] getIssues(Context context, LanguageCode l1, LanguageCode l2) {
        return new String[] {
                StringUtils.getStringWithLanguageSubstitutions(R.string.session_feedback_issue_l1_l2_wrong, l1, context),
                StringUtils.getStringWithLanguageSubstitutions(R.string.session_feedback_issue_l1_l2_wrong, l2, context),
                context.getString(R.string.session_feedback_issue_lesson),
                context.getString(R.string.session_feedback_issue_problem)
        };
    }
}
