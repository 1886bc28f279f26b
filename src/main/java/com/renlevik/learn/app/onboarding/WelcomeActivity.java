/*
 * Shows the first onboarding screen: a legal notice with tappable links and a Next button that
 * only advances when a network connection is available. On Next it records the WELCOME bit in the
 * onboarding mask, asks the onboarding controller which activity comes next and slides to it.
 * onStart also checks the network each time the screen becomes visible and shows a message when
 * there is none.
 */
package com.renlevik.learn.app.onboarding;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.renlevik.android.networking.NetworkingUtils;
import com.renlevik.learn.R;
import com.renlevik.learn.app.shared.LearnBaseActivity;
import com.renlevik.learn.app.shared.LearnPreferencesFactory;
import com.renlevik.learn.app.shared.NavigationAnimation;
import com.renlevik.learn.app.shared.StringUtils;
import com.renlevik.learn.metrics.Metrics;

public class WelcomeActivity extends LearnBaseActivity implements OnboardingActivity {

    private static final String LOGGER_TAG = "WelcomeActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        Metrics.LogEvent("WelcomeActivity.onCreate");

        TextView legalDisclaimerTextView = (TextView)findViewById(R.id.legal_disclaimer);
        String legalText = StringUtils.getStringWithLinkSubstitutions(R.string.onboarding_welcome_legal, getApplicationContext());
        // Html.fromHtml turns the substituted string into styled text, and LinkMovementMethod is
        // needed for its links to respond to taps.
        legalDisclaimerTextView.setText(Html.fromHtml(legalText));
        legalDisclaimerTextView.setMovementMethod(LinkMovementMethod.getInstance());

        final Activity thisActivity = this;
        final Button nextButton        = (Button)findViewById(R.id.onboarding_welcome_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returning here leaves the mask unchanged, so the step stays incomplete while
                // offline.
                if(!NetworkingUtils.isNetworkAvailable(WelcomeActivity.this)) {
                    Toast.makeText(WelcomeActivity.this, getString(R.string.no_internet_toast), Toast.LENGTH_LONG).show();
                    return;
                }
                Metrics.LogEvent("Welcome.Next");
                // The mask is updated before the controller is asked for the next activity.
                LearnPreferencesFactory.setOnboardingStateMask(LearnPreferencesFactory.getOnboardingStateMask()
                        | OnboardingState.WELCOME.getMaskValue());
                Class<?> nextActivity = OnboardingController.instance()
                        .determineNextActivity();
                Intent nextIntent = new Intent(v.getContext(), nextActivity);
                startActivity(nextIntent);
                NavigationAnimation.forwardSlideAnimation(thisActivity);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(!isNetworkAvailable()) {
            showNoNetworkMessge();
        }
    }

    @Override
    public boolean stepIsComplete() {
        int onboardingStepMask = LearnPreferencesFactory.getOnboardingStateMask();
        return OnboardingState.WELCOME.isComplete(onboardingStepMask);
    }
}
