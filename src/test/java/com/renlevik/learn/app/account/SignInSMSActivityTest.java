/*
 * Tests SMS sign-in through the app's screens, using the steps SmsSignIn shares; each test first
 * starts the app from the splash. One test signs in from the profile, then checks the saved token,
 * L2 and journey and the return to a signed-in profile. Another enters a wrong code, resends, and
 * signs in with the new code into the new-account flow. The last checks that an invalid number,
 * backing out of the confirm dialog, or a number the backend refuses each start no screen and
 * leave the last texted code unchanged.
 */
package com.renlevik.learn.app.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.renlevik.learn.R;
import com.renlevik.learn.app.ProfileActivity;
import com.renlevik.learn.app.onboarding.WelcomeActivity;
import com.renlevik.learn.app.shared.LearnPreferencesFactory;
import com.renlevik.learn.service.LanguageCode;
import com.renlevik.learn.service.LearningServiceRestClient;
import com.renlevik.learn.service.learning.LearningJourneyRequest;
import com.renlevik.learn.service.learning.LearningJourneyResponse;
import com.renlevik.learn.service.learning.LearningJourneyRestRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.launcher.Host;
import stubs.launcher.ShadowTaskStackBuilder;

import static com.renlevik.learn.app.account.SmsSignIn.clickDialog;
import static com.renlevik.learn.app.account.SmsSignIn.enterNumber;
import static com.renlevik.learn.app.account.SmsSignIn.typeCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTaskStackBuilder.class)
public class SignInSMSActivityTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        SmsSignIn.startApp();
    }

    /**
     * Reads the title of an android.app.AlertDialog through its shadow; the cast fails for a
     * dialog of any other class.
     */
    private static String title(Dialog dialog) {
        return shadowOf((AlertDialog) dialog).getTitle().toString();
    }

    @Test
    public void signsInFromTheProfileWithTheTextedCodeAndReturnsToItSignedIn() {
        // Kept so the test can show that sign-in replaces the anonymous token.
        String anonymousToken = LearnPreferencesFactory.getTokenId();
        // This is the account's L2, and the journey fetched next for the anonymous token is the
        // one sign-in must make current.
        LanguageCode accountL2 = LearnPreferencesFactory.getSelectedL2();
        // the anonymous account's journey, which the sign-in hands back
        LearningJourneyResponse journey = LearningServiceRestClient.submitSyncRequest(new LearningJourneyRestRequest(
                new LearningJourneyRequest().withL1(LearnPreferencesFactory.getSelectedL1()).withL2(accountL2).withTokenId(anonymousToken), null));
        ProfileActivity profile = Host.show(new Intent(app, ProfileActivity.class));
        profile.findViewById(R.id.profile_sign_in_button).performClick();
        // Host.started waits up to 1000 ms for the next started intent; the profile marks it with
        // cameFromProfile so that sign-in later returns there.
        Intent signInIntent = Host.started(1000);
        assertTrue(signInIntent.getBooleanExtra("cameFromProfile", false));
        SignInSMSActivity signIn = Host.show(signInIntent);

        String number = SmsSignIn.newNumber();
        String international = SmsSignIn.international(number);
        // Country code 1 with a ten-digit number; the confirm dialog's title must show it in the
        // international form, +1 followed by 3-3-4 digits.
        enterNumber(signIn, R.id.phone_number_fragment, "1", number);
        signIn.findViewById(R.id.sign_in_sms_button).performClick();
        assertTrue(title(ShadowAlertDialog.getLatestAlertDialog()).contains(international));
        clickDialog(AlertDialog.BUTTON_POSITIVE);

        // The code screen opens only after the code request completes, hence the longer 10000 ms
        // wait.
        AuthenticateSMSActivity authenticate = Host.show(Host.started(10000));
        // The title wraps the number in U+200E left-to-right marks on both sides, which keep the
        // plus sign and digits in order in a right-to-left layout.
        assertEquals("\u200E" + international + "\u200E", authenticate.getTitle().toString());
        // the right code brings back the account's L2, whatever was chosen meanwhile
        LearnPreferencesFactory.setSelectedL2(LanguageCode.FrenchFrance);
        typeCode(authenticate, Host.backend().lastSmsCode());
        Intent successIntent = Host.started(10000);
        assertEquals(SignInSuccessActivity.class.getName(), successIntent.getComponent().getClassName());
        assertEquals("SMS", LearnPreferencesFactory.getAuthenticationType());
        assertNotEquals(anonymousToken, LearnPreferencesFactory.getTokenId());
        assertEquals(accountL2, LearnPreferencesFactory.getSelectedL2());
        assertEquals(journey.getLearningJourneyId(), LearnPreferencesFactory.getCurrentJourneyId());

        SignInSuccessActivity success = Host.show(successIntent);
        // Because the sign-in started from the profile, the primary continue button goes back to
        // ProfileActivity.
        success.findViewById(R.id.sign_in_success_continue_primary_button).performClick();
        Intent back = Host.started(1000);
        assertEquals(ProfileActivity.class.getName(), back.getComponent().getClassName());
        final ProfileActivity signedIn = Host.show(back);
        final TextView phone = (TextView) signedIn.findViewById(R.id.profile_phone_number_text_view);
        // The phone number fills in asynchronously, so this polls until it shows the international
        // form.
        assertTrue(Host.runUntil(() -> international.equals(phone.getText().toString()), 10000));
    }

    @Test
    public void wrongCodeOffersAResendWhoseCodeSignsIn() {
        // With isRecognizedDeviceNag false, the nag shows the first-session title rather than the
        // recognized-device one.
        SignInNagActivity nag = Host.show(new Intent(app, SignInNagActivity.class).putExtra("isRecognizedDeviceNag", false));
        assertEquals(app.getString(R.string.sign_in_nag_first_session_title),
                ((TextView) nag.findViewById(R.id.sign_in_nag_title)).getText().toString());
        nag.findViewById(R.id.sign_in_nag_sign_in_button).performClick();
        SignInSMSActivity signIn = Host.show(Host.started(1000));
        enterNumber(signIn, R.id.phone_number_fragment, "1", SmsSignIn.newNumber());
        signIn.findViewById(R.id.sign_in_sms_button).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        AuthenticateSMSActivity authenticate = Host.show(Host.started(10000));

        String code = Host.backend().lastSmsCode();
        StringBuilder wrong = new StringBuilder();
        // Shifts each digit up by one, with 9 wrapping to 0, so every position differs from the
        // real code: 123409 becomes 234510.
        for (char c : code.toCharArray())
            wrong.append((char) ('0' + (c - '0' + 1) % 10));
        typeCode(authenticate, wrong.toString());
        // The invalid-code dialog appears only after the reply arrives, so this polls for its
        // title.
        assertTrue(Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title(ShadowAlertDialog.getLatestAlertDialog()).equals(app.getString(R.string.auth_sms_invalid_code_dialog_title)), 10000));
        // After the wrong code no screen starts and the authentication type does not become SMS.
        assertNull(Host.nextStarted());
        assertFalse("SMS".equals(LearnPreferencesFactory.getAuthenticationType()));

        // The invalid-code dialog's negative button asks for a new code: a resending dialog
        // appears and the input resets to its blank pattern.
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.authenticate_sms_resending_code), title(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals("- - -  - - -", ((EditText) authenticate.findViewById(R.id.authenticate_sms_input)).getText().toString());
        // Waits until a code different from the first one is recorded, so the new code is the one
        // typed.
        assertTrue(Host.runUntil(() -> !code.equals(Host.backend().lastSmsCode()), 10000));
        typeCode(authenticate, Host.backend().lastSmsCode());

        SignInSuccessActivity success = Host.show(Host.started(10000));
        // A number never used before creates a new account, so the new-account body is shown.
        assertEquals(app.getString(R.string.sign_in_success_new_account_body),
                ((TextView) success.findViewById(R.id.sign_in_success_body)).getText().toString());
        success.findViewById(R.id.sign_in_success_continue_secondary_button).performClick();
        Intent next = Host.started(1000);
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        // The secondary continue button opens WelcomeActivity with FLAG_ACTIVITY_CLEAR_TOP and
        // finishes the success screen.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(success.isFinishing());
    }

    @Test
    public void numbersTheAppOrTheStandInRefuseSendNoCode() {
        SignInSMSActivity signIn = Host.show(new Intent(app, SignInSMSActivity.class));
        String before = Host.backend().lastSmsCode();
        // A three-digit number is refused by the app itself, and the invalid-number dialog is
        // shown instead of the confirm dialog.
        enterNumber(signIn, R.id.phone_number_fragment, "1", "555");
        signIn.findViewById(R.id.sign_in_sms_button).performClick();
        assertEquals(app.getString(R.string.sign_in_sms_invalid_number_title), title(ShadowAlertDialog.getLatestAlertDialog()));

        // Edit on the confirm dialog sends nothing
        enterNumber(signIn, R.id.phone_number_fragment, "1", SmsSignIn.newNumber());
        signIn.findViewById(R.id.sign_in_sms_button).performClick();
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        // No code was sent, so the last recorded code is still the one from before.
        assertEquals(before, Host.backend().lastSmsCode());

        // country code 0 lets any number through to the stand-in, which refuses a short one
        enterNumber(signIn, R.id.phone_number_fragment, "0", "12");
        signIn.findViewById(R.id.sign_in_sms_button).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // The error arrives as a support-library AlertDialog, unlike the framework confirm dialog,
        // so waiting on its class tells the two apart.
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog, 10000));
        android.support.v7.app.AlertDialog error = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.service_error_sms_service),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        // After the refusal no screen starts and no new code is recorded.
        assertNull(Host.nextStarted());
        assertEquals(before, Host.backend().lastSmsCode());
    }
}
