/*
 * Asks the user to confirm before signing out. Staying signed in simply goes back. Signing out
 * calls AccountHelper.createNoAuthAccount and then opens ProfileActivity with
 * FLAG_ACTIVITY_CLEAR_TOP and the "shouldRecreateHomeActivity" extra.
 */
package com.renlevik.learn.app.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.renlevik.learn.R;
import com.renlevik.learn.app.ProfileActivity;
import com.renlevik.learn.app.shared.NavigationAnimation;
import com.renlevik.learn.metrics.Metrics;

public class SignOutPrepActivity extends AppCompatActivity {
    private static final String LOGGER_TAG = "SignOutPrepActivity";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_out_prep);
        Metrics.LogEvent("SignOutPrepActivity.onCreate");

        Button stayButton = (Button) findViewById(R.id.sign_out_prep_primary_button);
        Button signOutButton = (Button) findViewById(R.id.sign_out_prep_secondary_button);

        stayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Metrics.LogEvent("Sign Out.Stay Signed In");
                // Shares the back path, so it also plays the backward slide.
                onBackPressed();
            }
        });

        final SignOutPrepActivity context = this;
        signOutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Metrics.LogEvent("Sign Out.Sign Out Anyway");
                // Called before ProfileActivity is started, in the same click.
                AccountHelper.createNoAuthAccount();
                final Intent intentProfile = new Intent(view.getContext(), ProfileActivity.class);
                intentProfile.putExtra("shouldRecreateHomeActivity", true);
                // If ProfileActivity is already in the task, the activities above it, this one
                // included, are closed instead of stacking a new copy.
                intentProfile.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentProfile);
                NavigationAnimation.slideDownFadeForwardAnimation(context);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Default back handling, followed by the backward slide animation.
        super.onBackPressed();
        NavigationAnimation.backwardSlideAnimation(this);
    }
}
