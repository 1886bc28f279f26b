/*
 * Signs a new number in by SMS, then opens the sign-out prep screen from the profile twice, from
 * the same intent. The primary button only finishes the screen and keeps the SMS sign-in. The
 * secondary button signs out to a new anonymous account and reopens the profile with CLEAR_TOP.
 * That account has no phone number, so the profile then shows sign-in and no sign-out.
 */
package com.renlevik.learn.app.account;

import android.content.Intent;

import com.renlevik.learn.R;
import com.renlevik.learn.app.ProfileActivity;
import com.renlevik.learn.app.shared.LearnPreferencesFactory;
import com.renlevik.learn.service.LearningServiceRestClient;
import com.renlevik.learn.service.account.GetUserResponse;
import com.renlevik.learn.service.account.GetUserRestRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.launcher.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SignOutPrepActivityTest {
    @Test
    public void staySignedInOrSignOutToANewAnonymousAccount() {
        SmsSignIn.startApp();
        // newNumber gives a number no other test uses, so this signs in a fresh account.
        SmsSignIn.signIn(SmsSignIn.newNumber());
        String smsToken = LearnPreferencesFactory.getTokenId();
        ProfileActivity profile = Host.show(new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class));
        profile.findViewById(R.id.profile_sign_out_button).performClick();
        Intent prepIntent = Host.started(1000);

        SignOutPrepActivity stay = Host.show(prepIntent);
        stay.findViewById(R.id.sign_out_prep_primary_button).performClick();
        assertTrue(stay.isFinishing());
        assertEquals("SMS", LearnPreferencesFactory.getAuthenticationType());

        // A second prep screen from the same intent, since the first one has finished.
        SignOutPrepActivity prep = Host.show(prepIntent);
        prep.findViewById(R.id.sign_out_prep_secondary_button).performClick();
        Intent next = Host.started(1000);
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals("NO_AUTH", LearnPreferencesFactory.getAuthenticationType());
        // The new anonymous token is stored asynchronously, so this polls until it differs from
        // the SMS token.
        assertTrue(Host.runUntil(() -> !smsToken.equals(LearnPreferencesFactory.getTokenId()), 10000));
        GetUserResponse account = LearningServiceRestClient.submitSyncRequest(
                new GetUserRestRequest(LearnPreferencesFactory.getTokenId(), null));
        // The account is read straight through the REST client rather than through a screen.
        assertNull(account.getUser().getPhoneNumber());

        ProfileActivity signedOut = Host.show(next);
        assertNotNull(signedOut.findViewById(R.id.profile_sign_in_button));
        assertNull(signedOut.findViewById(R.id.profile_sign_out_button));
    }
}
