/*
 * Builds the home screen's help-and-feedback card from a layout and wires its two buttons. Each
 * click first logs a metrics event. The feedback button then opens a survey URL, tagged with a
 * client version by getFeedbackSurveyUrl, through the host activity's URI viewer. The help button
 * starts the help screen with a slide-up transition. The host activity is captured once when the
 * view is created, and both listeners reuse it.
 */
package com.renlevik.learn.app.home;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.renlevik.learn.R;
import com.renlevik.learn.app.HelpActivity;
import com.renlevik.learn.app.shared.LearnBaseActivity;
import com.renlevik.learn.metrics.Metrics;

public class HomeHelpFeedbackFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment framework adds the returned view
        // to the container itself.
        return inflater.inflate(R.layout.fragment_home_help_feedback, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Captured here so both click listeners share the activity that hosted the fragment when
        // its view was built.
        final FragmentActivity fragmentActivity = getActivity();

        Button feedbackButton = (Button)view.findViewById(R.id.home_feedback_button);
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Metrics.LogEvent("Home.Feedback");

                // The survey opens only when the host is a LearnBaseActivity, since viewIntentURI
                // is defined there; with any other host the click only logs the event.
                if (fragmentActivity instanceof LearnBaseActivity) {
                    ((LearnBaseActivity)fragmentActivity).viewIntentURI(HomeHelpFeedbackFragment.getFeedbackSurveyUrl(getString(R.string.sayhi_survey_url)));
                }
            }
        });

        Button helpButton = (Button)view.findViewById(R.id.home_help_button);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Metrics.LogEvent("Home.Help");

                Intent intent = new Intent(getContext(), HelpActivity.class);
                startActivity(intent);
                // Called after startActivity so the slide-up and fade-back animations apply to
                // this transition.
                fragmentActivity.overridePendingTransition(R.anim.slide_up, R.anim.fade_back);
            }
        });
    }

    /**
     * Builds a mailto URI whose address, subject and body come from string resources. Each part
     * goes through Uri.encode so spaces or ampersands cannot break the query. The URI is then sent
     * through a chooser titled "Send mail...".
     */
    private void composeEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);

        String uriText =
                "mailto:" + Uri.encode(getString(R.string.sayhi_support_email_address)) +
                        "?subject=" + Uri.encode(getString(R.string.sayhi_support_email_subject)) +
                        "&body=" + Uri.encode(getString(R.string.sayhi_support_email_body));

        Uri uri = Uri.parse(uriText);
        emailIntent.setData(uri);

        startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }

    /**
     * Appends a fixed client_version query parameter; for a base of "B" the result is
     * "B?client_version=85". A base that already contains a query string gets a second "?"
     * appended.
     */
    public static String getFeedbackSurveyUrl(String baseUrl) {
        return baseUrl + "?client_version=" + Integer.toString(85);
    }
}
