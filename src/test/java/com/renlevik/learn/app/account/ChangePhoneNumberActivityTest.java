/*
 * Tests ChangePhoneNumberActivity against the backend Host runs. The success path goes from the
 * profile's change button through a confirmation dialog naming the new number, then the SMS code
 * screen fed the code the backend last sent, then the success screen. It then checks that the
 * account holds the new number and that continue returns to the profile. The failure test tries,
 * in order, an invalid number, an old number that is not the account's, and a new number already
 * in use. Each must show its notice, with no screen started, no new code sent and the account's
 * number unchanged.
 */
package com.renlevik.learn.app.account;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.renlevik.learn.R;
import com.renlevik.learn.app.ProfileActivity;
import com.renlevik.learn.app.shared.LearnPreferencesFactory;
import com.renlevik.learn.service.LearningServiceRestClient;
import com.renlevik.learn.service.account.GetUserResponse;
import com.renlevik.learn.service.account.GetUserRestRequest;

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
import static com.renlevik.learn.app.account.SmsSignIn.international;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTaskStackBuilder.class)
public class ChangePhoneNumberActivityTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        SmsSignIn.startApp();
    }

    /**
     * Asks the backend directly with the stored token, bypassing the screens, so the number
     * checked is the one the account holds.
     */
    private static String accountPhone() {
        GetUserResponse reply = LearningServiceRestClient.submitSyncRequest(
                new GetUserRestRequest(LearnPreferencesFactory.getTokenId(), null));
        return reply.getUser().getPhoneNumber();
    }

    /** Enters both numbers, sends them and confirms the new one. */
    private static void change(ChangePhoneNumberActivity screen, String oldNumber, String newNumber) {
        // Both fragments get country code 1 and the local number, and the click sends them.
        enterNumber(screen, R.id.old_phone_number_fragment, "1", oldNumber);
        enterNumber(screen, R.id.new_phone_number_fragment, "1", newNumber);
        screen.findViewById(R.id.change_phone_number_button).performClick();
    }

    /** The message of the app's error dialog, once one shows. */
    private static String errorShown() {
        // Waits up to 10000 ms for the latest dialog to be a support-library AlertDialog.
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog, 10000));
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        ShadowDialog.getLatestDialog().dismiss();
        // Dismissing and resetting the shadow's record keeps this dialog from being taken as the
        // latest by the next errorShown call.
        ShadowDialog.reset();
        return message;
    }

    @Test
    public void newNumberIsConfirmedByItsCodeAndHeldByTheStandIn() {
        String oldNumber = SmsSignIn.newNumber();
        String newNumber = SmsSignIn.newNumber();
        SmsSignIn.signIn(oldNumber);
        ProfileActivity profile = Host.show(new Intent(app, ProfileActivity.class));
        profile.findViewById(R.id.profile_change_phone_number_button).performClick();
        // The intent the change button started is shown as the change screen.
        ChangePhoneNumberActivity screen = Host.show(Host.started(1000));

        change(screen, oldNumber, newNumber);
        // The confirmation title must name the new number in international form.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().contains(international(newNumber)));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        Intent authenticateIntent = Host.started(10000);
        assertTrue(authenticateIntent.getBooleanExtra("isChangePhoneNumber", false));
        AuthenticateSMSActivity authenticate = Host.show(authenticateIntent);
        // The code the backend last sent is typed into the code screen as a user would.
        SmsSignIn.typeCode(authenticate, Host.backend().lastSmsCode());

        ChangePhoneNumberSuccessActivity success = Host.show(Host.started(10000));
        // The number is wrapped in U+200E left-to-right marks, so it reads left to right in
        // right-to-left locales too.
        assertEquals("\u200E" + international(newNumber) + "\u200E",
                ((TextView) success.findViewById(R.id.change_phone_number_success_number)).getText().toString());
        assertEquals(international(newNumber), accountPhone());
        success.findViewById(R.id.change_phone_number_success_continue_button).performClick();
        Intent back = Host.started(1000);
        assertEquals(ProfileActivity.class.getName(), back.getComponent().getClassName());
        // The return intent must ask ProfileActivity to recreate home.
        assertTrue(back.getBooleanExtra("shouldRecreateHomeActivity", false));
    }

    @Test
    public void invalidNumbersAndTheStandInsRefusalsShowTheirNotices() {
        String taken = SmsSignIn.newNumber();
        SmsSignIn.signIn(taken);
        String mine = SmsSignIn.newNumber();
        // The account signed in last is the current one, so taken stays held by a different
        // account.
        SmsSignIn.signIn(mine);
        ChangePhoneNumberActivity screen = Host.show(new Intent(app, ChangePhoneNumberActivity.class));
        // Recorded after both sign-ins, so any code sent by the attempts below would change it.
        String code = Host.backend().lastSmsCode();

        // 555 must be refused with the invalid-number title, checked from the latest framework
        // alert.
        change(screen, mine, "555");
        assertEquals(app.getString(R.string.sign_in_sms_invalid_number_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Two fresh numbers: the old one is not this account's, so after confirming, the backend's
        // refusal shows as an error.
        change(screen, SmsSignIn.newNumber(), SmsSignIn.newNumber());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.change_phone_number_error_incorrect_old_number), errorShown());

        // taken already belongs to the other account, so the change must be refused as in use.
        change(screen, mine, taken);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.change_phone_number_error_number_in_use), errorShown());

        assertNull(Host.nextStarted());
        // Unchanged after all three attempts, so none of them sent a new code.
        assertEquals(code, Host.backend().lastSmsCode());
        assertEquals(international(mine), accountPhone());
    }
}
