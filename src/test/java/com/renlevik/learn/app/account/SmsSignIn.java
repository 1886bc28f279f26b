package com.renlevik.learn.app.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.renlevik.learn.R;
import com.renlevik.learn.app.startup.SplashActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Random;

import stubs.launcher.Host;

/** Steps the account tests share: start the app, and sign in by SMS through its screens as a user does. */
public final class SmsSignIn {
    private static final Random RANDOM = new Random();

    private SmsSignIn() {
    }

    /** Starts the app from Splash on the stand-in (a fresh anonymous account) and returns the first screen it opens. */
    public static Intent startApp() {
        Host.backend();
        Host.deviceSettings();
        Host.show(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        return Host.started(20000);
    }

    /** A valid US number (without country code) that no other test uses. */
    public static String newNumber() {
        return "201" + (2000000 + RANDOM.nextInt(8000000));
    }

    /** The number in the international form the app sends, e.g. "+1 201-555-0123". */
    public static String international(String number) {
        return "+1 " + number.substring(0, 3) + "-" + number.substring(3, 6) + "-" + number.substring(6);
    }

    /** Types a country code and number into the PhoneNumberEntryFragment with this id. */
    public static void enterNumber(Activity screen, int fragmentId, String countryCode, String number) {
        View entry = ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(fragmentId).getView();
        ((EditText) entry.findViewById(R.id.country_code_input)).setText(countryCode);
        ((EditText) entry.findViewById(R.id.phone_number_input)).setText(number);
    }

    /** Types a code into AuthenticateSMSActivity's field one key at a time. */
    public static void typeCode(Activity authenticate, String code) {
        EditText input = (EditText) authenticate.findViewById(R.id.authenticate_sms_input);
        for (char c : code.toCharArray())
            input.getText().insert(input.getSelectionStart(), String.valueOf(c));
    }

    /** Clicks a button of the latest android.app.AlertDialog; the dialog handles it on the main looper. */
    public static void clickDialog(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        Host.advance(0);
    }

    /** Signs in with this US number as from the profile; returns what the code screen opens. */
    public static Intent signIn(String number) {
        Activity signIn = Host.show(new Intent(RuntimeEnvironment.getApplication(), SignInSMSActivity.class)
                .putExtra("cameFromProfile", true));
        enterNumber(signIn, R.id.phone_number_fragment, "1", number);
        signIn.findViewById(R.id.sign_in_sms_button).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        Activity authenticate = Host.show(Host.started(10000));
        typeCode(authenticate, Host.backend().lastSmsCode());
        return Host.started(10000);
    }
}
