/*
 * Checks where the sign-in success and nag screens lead. For an existing account, the success
 * screen shows the existing-account body and offers the profile with a request to recreate home.
 * On back, once the onboarding mask has WELCOME and REMINDERS set, it starts home and finishes.
 * The nag, started with no extra, shows the recognized-device title and finishes on skip.
 */
package com.renlevik.learn.app.account;

import android.content.Intent;
import android.widget.TextView;

import com.renlevik.learn.R;
import com.renlevik.learn.app.ProfileActivity;
import com.renlevik.learn.app.home.HomeActivity;
import com.renlevik.learn.app.onboarding.OnboardingState;
import com.renlevik.learn.app.shared.LearnPreferencesFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.launcher.Host;
import stubs.launcher.ShadowTaskStackBuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTaskStackBuilder.class)
public class SignInSuccessActivityTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @Test
    public void existingAccountOffersTheProfileAndOtherwiseGoesHomeOnceOnboarded() {
        SignInSuccessActivity success = Host.show(new Intent(app, SignInSuccessActivity.class).putExtra("isNewUser", false));
        assertEquals(app.getString(R.string.sign_in_success_existing_account_body),
                ((TextView) success.findViewById(R.id.sign_in_success_body)).getText().toString());

        success.findViewById(R.id.sign_in_success_profile_button).performClick();
        Intent profile = Host.started(1000);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertTrue(profile.getBooleanExtra("shouldRecreateHomeActivity", false));

        // Back leads home only once these two onboarding steps are recorded in the mask, hence the
        // bitwise OR of both mask values.
        LearnPreferencesFactory.setOnboardingStateMask(OnboardingState.WELCOME.getMaskValue() | OnboardingState.REMINDERS.getMaskValue());
        success.onBackPressed();
        assertEquals(HomeActivity.class.getName(), Host.started(1000).getComponent().getClassName());
        assertTrue(success.isFinishing());
    }

    @Test
    public void nagSkipLeavesForItsParent() {
        // No isRecognizedDeviceNag extra is given here, and the recognized-device title is still
        // what the nag shows.
        SignInNagActivity nag = Host.show(new Intent(app, SignInNagActivity.class));
        assertEquals(app.getString(R.string.sign_in_nag_recognized_device_title),
                ((TextView) nag.findViewById(R.id.sign_in_nag_title)).getText().toString());
        nag.findViewById(R.id.sign_in_nag_skip_button).performClick();
        assertTrue(nag.isFinishing());
    }
}
