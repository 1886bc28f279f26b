/*
 * Shows the home screen's phrasebook card, whose single button opens the phrasebook screen. A
 * click first checks network availability; if offline it shows a long toast and stops without
 * logging. Otherwise it logs a metrics event, starts the phrasebook activity and applies the
 * shared slide-up/fade-back animation to the host activity captured when the view was created.
 */
package com.renlevik.learn.app.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.renlevik.android.networking.NetworkingUtils;
import com.renlevik.learn.R;
import com.renlevik.learn.app.account.PhraseBookActivity;
import com.renlevik.learn.app.shared.NavigationAnimation;
import com.renlevik.learn.metrics.Metrics;

public class HomePhrasebookFragment extends Fragment {
    private static final String LOGGER_TAG = "HomePhrasebookFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home_phrasebook, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Save activity instance in anonymous methods lexical scope
        final Activity hostActivity = this.getActivity();
        Button phraseBookButton = (Button)(view.findViewById(R.id.phrasebook_button));
        phraseBookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked on every click rather than once at setup, so a connection lost after the
                // card appeared is still caught; the early return also keeps blocked taps out of
                // the metrics.
                if(!NetworkingUtils.isNetworkAvailable(getActivity())) {
                    Toast.makeText(getActivity(), getString(R.string.no_internet_toast), Toast.LENGTH_LONG).show();
                    return;
                }

                Metrics.LogEvent("Home.PhraseBook");

                Intent intent = new Intent(view.getContext(), PhraseBookActivity.class);
                startActivity(intent);
                // Uses the activity captured in onViewCreated rather than calling getActivity()
                // again inside the listener.
                NavigationAnimation.slideUpFadeBackAnimation(hostActivity);
            }
        });
    }
}
