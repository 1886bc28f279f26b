/*
 * Shows the about screen with three tappable items: a version label that opens a dialog with
 * version, build number and installer package name, and terms and privacy links that open their
 * URLs through the base class's viewIntentURI. Each tap logs a metrics event before acting.
 * Leaving the screen, by back or by the action-bar close icon, goes up to the declared parent
 * activity with a fade and slide-down animation.
 */
package com.renlevik.learn.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.renlevik.android.utils.StoreIdentifier;
import com.renlevik.learn.R;
import com.renlevik.learn.app.shared.LearnBaseActivity;
import com.renlevik.learn.metrics.Metrics;

/**
 * Activity that displays the about page with version information for the app
 */
public class AboutActivity extends LearnBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // allow the user to navigate back from the About activity
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The up arrow is replaced by a close icon to match the slide-down exit played in
        // onBackPressed.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);

        Metrics.LogEvent("AboutActivity.onCreate");

        // show the version name; tapping it shows the build details
        TextView versionTextView = (TextView) findViewById(R.id.about_version_number);
        // The version text is a literal repeated in the dialog below, so the two must be changed
        // together.
        versionTextView.setText("1.2.0.beta");
        versionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Metrics.LogEvent("About.Build Details");
                AlertDialog.Builder builder = new AlertDialog.Builder(AboutActivity.this);
                StringBuilder sb = new StringBuilder();
                sb.append("Version: ");
                sb.append("1.2.0.beta");
                sb.append("\n");
                sb.append("Build: ");
                sb.append(Integer.toString(85));
                sb.append("\n");
                sb.append("Store: ");
                // The raw installer package name is shown rather than the AppStore value; when it
                // is null, StringBuilder appends the text "null".
                sb.append(StoreIdentifier.getAppInstallerPackageName(AboutActivity.this));
                builder.setMessage(sb.toString());
                // A null listener makes the button only dismiss the dialog.
                builder.setNeutralButton(R.string.alert_btn_positive, null);

                builder.show();
            }
        });

        TextView tosLink = (TextView) findViewById(R.id.tosLink);
        tosLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Metrics.LogEvent("About.Terms Of Service");
                viewIntentURI(R.string.sayhi_tos_url);
            }
        });


        TextView privacyPolicyLink = (TextView) findViewById(R.id.privacyPolicyLink);
        privacyPolicyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Metrics.LogEvent("About.Privacy");
                viewIntentURI(R.string.sayhi_privacy_policy_url);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Sending the home icon through onBackPressed gives both ways out the same navigation and
        // animation.
        if(item.getItemId() == android.R.id.home)
        {
            // allow user to navigate up to parent activity when pressing the
            // action bar back icon (we don't really want the effect of opening
            // multiple of the same parent activity
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        // Needs a parent activity declared in the manifest, since getParentActivityIntent returns
        // null otherwise; CLEAR_TOP reuses a parent already on the back stack.
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        NavUtils.navigateUpTo(this, upIntent);
        // Must run after the navigation call so the fade and slide-down replace that transition.
        overridePendingTransition(R.anim.fade_forward, R.anim.slide_down);
    }

}
