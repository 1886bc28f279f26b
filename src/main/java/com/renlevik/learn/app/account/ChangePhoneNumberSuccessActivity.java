/*
 * Shows the number that was just confirmed and sends the user on to ProfileActivity. Continue, the
 * close button and back all go through navigateToProfileActivity, which rebuilds the task.
 */
package com.renlevik.learn.app.account;

import android.app.Activity;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renlevik.learn.R;
import com.renlevik.learn.app.ProfileActivity;
import com.renlevik.learn.app.shared.NavigationAnimation;
import com.renlevik.learn.metrics.Metrics;

/**
 * Shown after the new phone number's code was accepted. Continue and back both return to the
 * profile, so the SMS screens behind this one are not shown again.
 */
public class ChangePhoneNumberSuccessActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_phone_number_success);
        Metrics.LogEvent("ChangePhoneNumberSuccessActivity.onCreate");

        // The close icon replaces the up arrow, but the item id is still android.R.id.home, so
        // onOptionsItemSelected handles it.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // U+200E keeps the number left to right in right-to-left locales.
        String internationalPhoneNumberString = getIntent().getStringExtra("internationalPhoneNumberString");
        TextView numberTextView = (TextView) findViewById(R.id.change_phone_number_success_number);
        numberTextView.setText("\u200E" + internationalPhoneNumberString + "\u200E");

        Button continueButton = (Button) findViewById(R.id.change_phone_number_success_continue_button);
        continueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Metrics.LogEvent("Change Phone Number Success.Continue To Profile");
                navigateToProfileActivity(ChangePhoneNumberSuccessActivity.this);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super is never called, as in SignInSuccessActivity.
        navigateToProfileActivity(this);
    }

    /**
     * addNextIntentWithParentStack puts ProfileActivity above the parents declared for it in the
     * manifest. startActivities then starts that stack as a new task in place of the current one,
     * so the SMS screens are no longer behind it. ProfileActivity receives
     * shouldRecreateHomeActivity set to true.
     */
    private void navigateToProfileActivity(Activity context) {
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra("shouldRecreateHomeActivity", true);
        TaskStackBuilder.create(context)
                .addNextIntentWithParentStack(intent)
                .startActivities();
        // Applied after the stack starts, so the animation belongs to this transition.
        NavigationAnimation.slideDownFadeForwardAnimation(context);
    }
}
