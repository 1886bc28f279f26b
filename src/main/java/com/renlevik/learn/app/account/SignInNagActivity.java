/*
 * Prompts the user to sign in, in one of two variants chosen by the boolean extra
 * "isRecognizedDeviceNag", which defaults to true. The recognized-device and first-session
 * variants differ in image, title, body and metrics event names. Sign in opens SignInSMSActivity
 * with a forward slide. Skip, the close icon in the action bar and the back key all go through
 * onBackPressed, which returns to the parent activity.
 */
package com.renlevik.learn.app.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlevik.learn.R;
import com.renlevik.learn.app.shared.NavigationAnimation;
import com.renlevik.learn.metrics.Metrics;

public class SignInNagActivity extends AppCompatActivity {
    private final static String LOGGER_TAG = "SignInNagActvty";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in_nag);

        // Captured so the anonymous click listeners can pass the activity as a Context and to the
        // animation helper.
        final SignInNagActivity context = this;
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);

        // An intent without this extra gets the recognized-device variant.
        final boolean isRecognizedDeviceNag = getIntent().getBooleanExtra("isRecognizedDeviceNag", true);
        if (isRecognizedDeviceNag) {
            Metrics.LogEvent("SignInNag.RecognizedDevice.onCreate");
        } else {
            Metrics.LogEvent("SignInNag.FirstSession.onCreate");
        }

        Log.i(LOGGER_TAG, "Sign In Nag");

        ImageView nagImage = (ImageView) findViewById(R.id.sign_in_nag_image);
        TextView nagTitle = (TextView) findViewById(R.id.sign_in_nag_title);
        TextView nagBody = (TextView) findViewById(R.id.sign_in_nag_body);
        Button signInButton = (Button) findViewById(R.id.sign_in_nag_sign_in_button);
        Button skipButton = (Button) findViewById(R.id.sign_in_nag_skip_button);

        if (isRecognizedDeviceNag) {
            nagImage.setImageResource(R.drawable.ic_signin_restore);
            nagTitle.setText(getString(R.string.sign_in_nag_recognized_device_title));
            nagBody.setText(getString(R.string.sign_in_nag_recognized_device_body));
        } else {
            nagImage.setImageResource(R.drawable.ic_signin_save);
            nagTitle.setText(getString(R.string.sign_in_nag_first_session_title));
            nagBody.setText(getString(R.string.sign_in_nag_first_session_body));
        }

        signInButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The same flag picks the event name, so sign-in taps from the two variants are
                // counted separately.
                if (isRecognizedDeviceNag) {
                    Metrics.LogEvent("SignInNag.RecognizedDevice.Sign In");
                } else {
                    Metrics.LogEvent("SignInNag.FirstSession.Sign In");
                }

                Intent intent = new Intent(context, SignInSMSActivity.class);
                startActivity(intent);
                NavigationAnimation.forwardSlideAnimation(context);
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (isRecognizedDeviceNag) {
                    Metrics.LogEvent("SignInNag.RecognizedDevice.Skip");
                } else {
                    Metrics.LogEvent("SignInNag.FirstSession.Skip");
                }

                onBackPressed();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // The home button shows the close icon set in onCreate and acts like the back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, also navigates up to the declared parent with
        // FLAG_ACTIVITY_CLEAR_TOP, so activities above the parent are cleared. It then plays the
        // slide-down fade instead of the default transition.
        super.onBackPressed();
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        NavUtils.navigateUpTo(this, upIntent);
        NavigationAnimation.slideDownFadeForwardAnimation(this);
    }
}
