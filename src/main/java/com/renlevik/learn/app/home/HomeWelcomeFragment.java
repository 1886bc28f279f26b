/*
 * Shows the home welcome panel, whose subheading and body switch between signed-in and
 * not-signed-in strings. The signed-in strings appear only when the stored authentication type
 * equals AuthenticationType.SMS as a string, and any other value gets the not-signed-in strings.
 */
package com.renlevik.learn.app.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renlevik.learn.R;
import com.renlevik.learn.app.shared.LearnPreferencesFactory;
import com.renlevik.learn.service.account.AuthenticationType;

import java.util.Objects;

public class HomeWelcomeFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The layout is inflated without attaching it to the container; its text views are filled in
     * later in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_home_welcome, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Texts depend on whether the user signed in via SMS
        TextView subheading = (TextView) view.findViewById(R.id.home_welcome_subheading);
        TextView body = (TextView) view.findViewById(R.id.home_welcome_body);
        // Objects.equals accepts a null stored type, and a null value falls into the not-signed-in
        // branch.
        if (Objects.equals(LearnPreferencesFactory.getAuthenticationType(),
                AuthenticationType.SMS.toString())) {
            subheading.setText(getResources().getString(R.string.home_welcome_signed_in_subheading));
            body.setText(getResources().getString(R.string.home_welcome_signed_in_body));
        } else {
            subheading.setText(getResources().getString(R.string.home_welcome_not_signed_in_subheading));
            body.setText(getResources().getString(R.string.home_welcome_not_signed_in_body));
        }
    }
}
