/*
 * Shows the home screen's sign-in card. When its view is created it logs whether an authentication
 * id and a token id are stored, reporting only their presence. Tapping the button checks network
 * availability and, if offline, shows a long toast and stops. Otherwise it logs a metrics event,
 * starts the SMS sign-in activity and applies the forward slide animation to the host activity
 * captured at view creation.
 */
package com.renlevik.learn.app.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.renlevik.android.networking.NetworkingUtils;
import com.renlevik.learn.R;
import com.renlevik.learn.app.account.SignInSMSActivity;
import com.renlevik.learn.app.shared.LearnPreferencesFactory;
import com.renlevik.learn.app.shared.NavigationAnimation;
import com.renlevik.learn.metrics.Metrics;

public class HomeSignInFragment extends Fragment {
    private static final String LOGGER_TAG = "HomeSignInFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home_sign_in, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Only the result of the null check is logged, so the stored identifiers themselves never
        // reach the log.
        Log.i(LOGGER_TAG, "Authentication Id present: " + (LearnPreferencesFactory.getAuthenticationId() != null));
        Log.i(LOGGER_TAG, "Token Id present: " + (LearnPreferencesFactory.getTokenId() != null));

        // Save activity instance in anonymous methods lexical scope
        final Activity hostActivity = this.getActivity();
        Button signInButton = (Button)(view.findViewById(R.id.sign_in_button));
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked before the metric is logged, so taps made offline are not counted as
                // sign-in attempts.
                if(!NetworkingUtils.isNetworkAvailable(getActivity())) {
                    Toast.makeText(getActivity(), getString(R.string.no_internet_toast), Toast.LENGTH_LONG).show();
                    return;
                }

                Metrics.LogEvent("Home.Sign In");

                Intent intent = new Intent(view.getContext(), SignInSMSActivity.class);
                startActivity(intent);
                // Called right after startActivity so the forward slide applies to this
                // transition, unlike the slide-up used by the phrasebook card.
                NavigationAnimation.forwardSlideAnimation(hostActivity);
            }
        });
    }
}
