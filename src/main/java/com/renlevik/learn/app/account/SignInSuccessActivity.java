/*
 * Confirms a completed sign-in and lets the user continue, using one of two layouts picked by the
 * "cameFromProfile" extra. The "isNewUser" extra picks the body text and logs either a sign-up or
 * a sign-in event. The cameFromProfile field set in onCreate also drives the back key and both
 * navigation methods. From the profile, continue leads back to ProfileActivity; otherwise the user
 * can open the profile or continue to the screen chosen by OnboardingController.
 */
package com.renlevik.learn.app.account;

import android.app.Activity;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import com.renlevik.learn.R;
import com.renlevik.learn.app.ProfileActivity;
import com.renlevik.learn.app.home.HomeActivity;
import com.renlevik.learn.app.onboarding.OnboardingController;
import com.renlevik.learn.app.shared.NavigationAnimation;
import com.renlevik.learn.metrics.Metrics;

public class SignInSuccessActivity extends AppCompatActivity {
    /**
     * Read once in onCreate; onBackPressed and both navigation methods branch on it afterwards.
     */
    boolean cameFromProfile = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in_success);

        final SignInSuccessActivity context = this;

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Metrics.LogEvent("SignInSuccessActivity.onCreate");

        cameFromProfile = getIntent().getBooleanExtra("cameFromProfile", false);
        final boolean isNewUser = getIntent().getBooleanExtra("isNewUser", false);
        TextView body = (TextView) findViewById(R.id.sign_in_success_body);
        if (isNewUser) {
            body.setText(R.string.sign_in_success_new_account_body);
            Metrics.LogEvent("_userauth.sign_up");
        } else {
            body.setText(R.string.sign_in_success_existing_account_body);
            Metrics.LogEvent("_userauth.sign_in");
        }

        // The stub is inflated with exactly one of two layouts, and each layout has its own button
        // ids. The findViewById calls in each branch must therefore match the layout chosen in
        // that branch.
        ViewStub stub = (ViewStub) findViewById(R.id.sign_in_success_layout_stub);
        if (cameFromProfile) {
            stub.setLayoutResource(R.layout.content_sign_in_success_from_profile);
            stub.inflate();

            Button profileButton = (Button) findViewById(R.id.sign_in_success_continue_primary_button);
            profileButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Metrics.LogEvent("Sign In Success.Continue To Profile");
                    navigateToProfileActivity(context);
                }
            });
        } else {
            stub.setLayoutResource(R.layout.content_sign_in_success_default);
            stub.inflate();

            Button profileButton = (Button) findViewById(R.id.sign_in_success_profile_button);

            Button continueButton = (Button) findViewById(R.id.sign_in_success_continue_secondary_button);
            continueButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Metrics.LogEvent("Sign In Success.Continue");
                    navigateToHomeActivity(context);
                }
            });

            profileButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Metrics.LogEvent("Sign In Success.Edit Profile");
                    navigateToProfileActivity(context);
                }
            });
        }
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
        // Does not call super, so back never just closes this screen; it always moves on to the
        // profile or the home destination.
        if (cameFromProfile) {
            navigateToProfileActivity(this);
        } else {
            navigateToHomeActivity(this);
        }
    }

    /**
     * Starts ProfileActivity on top of its declared parent stack through TaskStackBuilder, so back
     * from the profile goes to that parent rather than to this screen. The
     * "shouldRecreateHomeActivity" extra is always set to true.
     */
    public void navigateToProfileActivity(Activity context) {
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra("shouldRecreateHomeActivity", true);
        TaskStackBuilder.create(context)
                .addNextIntentWithParentStack(intent)
                .startActivities();

        if (cameFromProfile) {
            NavigationAnimation.slideDownFadeForwardAnimation(context);
        } else {
            NavigationAnimation.slideDownFadeForwardAnimation(context);
        }
    }

    public void navigateToHomeActivity(Activity context) {
        // Coming from the profile, navigates up to HomeActivity directly.
        if (cameFromProfile) {
            Intent upIntent = new Intent(context, HomeActivity.class);
            NavUtils.navigateUpTo(context, upIntent);
            NavigationAnimation.slideDownFadeForwardAnimation(context);
        } else {
            // The target class comes from OnboardingController at call time. It is started with
            // FLAG_ACTIVITY_CLEAR_TOP, and this screen is finished so back does not return here.
            Intent intentHome = new Intent(context, OnboardingController.instance().determineNextActivity());
            intentHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intentHome);
            context.finish();
            NavigationAnimation.slideDownFadeForwardAnimation(context);
        }
    }
}
