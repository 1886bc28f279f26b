/*
 * Reads an old and a new phone number from two PhoneNumberEntryFragment instances, turns them into
 * a ChangePhoneNumberRestRequest and holds it until the user confirms the new number in a dialog.
 * The click handler keeps the overlay views and the request in final locals, so the dialog buttons
 * and the response handler can use them after onClick returns. Every outcome of the request hides
 * the overlay and then moves on, shows an error dialog or shows a notice. The up button and back
 * both end in the backward slide animation.
 */
package com.renlevik.learn.app.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.renlevik.learn.R;
import com.renlevik.learn.app.shared.ErrorNotice;
import com.renlevik.learn.app.shared.LearnPreferencesFactory;
import com.renlevik.learn.app.shared.NavigationAnimation;
import com.renlevik.learn.app.shared.PhoneNumberUtils;
import com.renlevik.learn.metrics.Metrics;
import com.renlevik.learn.service.LearningServiceRestClient;
import com.renlevik.learn.service.LearningServiceRestResponseHandler;
import com.renlevik.learn.service.account.ChangePhoneNumberResponse;
import com.renlevik.learn.service.account.ChangePhoneNumberRestRequest;
import com.renlevik.learn.service.account.ClientType;
import com.renlevik.learn.service.account.Device;

/**
 * Takes the current and the new phone number, validates both and asks the user to confirm the new
 * one. After confirmation it requests an SMS code for the new number, and on success it opens
 * AuthenticateSMSActivity in its change-number mode.
 */
public class ChangePhoneNumberActivity extends AppCompatActivity {
    private static final String LOGGER_TAG = "ChangePhoneNumberAct";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_phone_number);

        // Inside the anonymous listeners below, this means the listener, so the activity is kept
        // here for strings, dialogs and animations.
        final ChangePhoneNumberActivity context = this;
        Metrics.LogEvent("ChangePhoneNumberActivity.onCreate");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Found once per onCreate and kept as final locals: the confirm button shows the overlay
        // and the response handler hides it again.
        final LinearLayout spinnerOverlay = (LinearLayout) findViewById(R.id.change_phone_number_spinner_overlay);
        final TextView spinnerOverlayText = (TextView) findViewById(R.id.change_phone_number_spinner_text);
        Button changePhoneNumberButton = (Button) findViewById(R.id.change_phone_number_button);
        changePhoneNumberButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                // Both fragments are looked up on each click, so the fields are read as they stand
                // at that moment. Each id must resolve to a fragment whose view exists, or the
                // reads below throw.
                PhoneNumberEntryFragment oldNumberFragment =
                        (PhoneNumberEntryFragment) getSupportFragmentManager().findFragmentById(R.id.old_phone_number_fragment);
                PhoneNumberEntryFragment newNumberFragment =
                        (PhoneNumberEntryFragment) getSupportFragmentManager().findFragmentById(R.id.new_phone_number_fragment);
                EditText oldNumberInput = (EditText) oldNumberFragment.getView().findViewById(R.id.phone_number_input);
                EditText newNumberInput = (EditText) newNumberFragment.getView().findViewById(R.id.phone_number_input);

                // getCountryCodeString keeps only digits, so a typed "+52" arrives as "52". The
                // number text is passed on exactly as typed.
                final String oldCountryCode = oldNumberFragment.getCountryCodeString();
                final String oldNumberStr = oldNumberInput.getText().toString();
                final String newCountryCode = newNumberFragment.getCountryCodeString();
                final String newNumberStr = newNumberInput.getText().toString();

                Phonenumber.PhoneNumber oldNumber = PhoneNumberUtils.parse(oldCountryCode, oldNumberStr);
                Phonenumber.PhoneNumber newNumber = PhoneNumberUtils.parse(newCountryCode, newNumberStr);
                // If either number fails, the same dialog is shown and the click ends here, before
                // any request or confirm dialog is built. The dialog does not say which number
                // failed.
                if (!PhoneNumberUtils.isPhoneNumberValid(oldNumber, oldCountryCode)
                        || !PhoneNumberUtils.isPhoneNumberValid(newNumber, newCountryCode)) {
                    showInvalidNumberDialog();
                    return;
                }

                // Both numbers go to the service in the international form that sign in used.
                final String oldInternationalPhoneNumberString =
                        PhoneNumberUtils.formatPhoneNumber(oldCountryCode, oldNumberStr, oldNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                final String newInternationalPhoneNumberString =
                        PhoneNumberUtils.formatPhoneNumber(newCountryCode, newNumberStr, newNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);

                // The device id, and the token id below, are read from preferences on each click
                // rather than once when the activity is created.
                Device device = new Device()
                        .withClientType(ClientType.CLIENT_ANDROID_SAYHI_LEARN)
                        .withDeviceId(LearnPreferencesFactory.getDeviceId());

                // Built here, submitted only from the confirm button.
                final ChangePhoneNumberRestRequest changePhoneNumberRequest = new ChangePhoneNumberRestRequest(
                        oldInternationalPhoneNumberString, newInternationalPhoneNumberString,
                        LearnPreferencesFactory.getTokenId(), device,
                        new LearningServiceRestResponseHandler<ChangePhoneNumberResponse>() {
                    @Override
                    public void onSuccess(ChangePhoneNumberResponse responseBody) {
                        // Hidden first, so the overlay is gone on every branch below, including
                        // the one that leaves this screen.
                        spinnerOverlay.setVisibility(View.INVISIBLE);

                        // Any code other than the three handled here falls to default and is
                        // reported as an SMS service failure.
                        switch (responseBody.getResponseCode()) {
                            case AWAITING_AUTHENTICATION:
                                Metrics.LogEvent("Change Phone Number.Send Code.Success");
                                // Stored before AuthenticateSMSActivity starts, which reads it
                                // when the code is submitted.
                                LearnPreferencesFactory.setAuthenticationId(responseBody.getAuthenticationId());
                                // The button's context is this activity. isChangePhoneNumber set
                                // to true selects AuthenticateSMSActivity's change mode. The
                                // number extra uses the same key that
                                // ChangePhoneNumberSuccessActivity reads.
                                Intent intentAuthenticate = new Intent(view.getContext(), AuthenticateSMSActivity.class);
                                intentAuthenticate.putExtra("isChangePhoneNumber", true);
                                intentAuthenticate.putExtra("internationalPhoneNumberString", newInternationalPhoneNumberString);
                                startActivity(intentAuthenticate);
                                // Runs right after startActivity, so the slide applies to this
                                // transition.
                                NavigationAnimation.forwardSlideAnimation(context);
                                break;
                            // The service rejected the old number. The user stays on this screen
                            // to correct it.
                            case INCORRECT_OLD_PHONE_NUMBER:
                                Metrics.LogEvent("Change Phone Number.Send Code.Incorrect Old Number");
                                ErrorNotice.showErrorDialog(R.string.change_phone_number_error_incorrect_old_number, context);
                                break;
                            case NEW_PHONE_NUMBER_ALREADY_IN_USE:
                                Metrics.LogEvent("Change Phone Number.Send Code.Number In Use");
                                ErrorNotice.showErrorDialog(R.string.change_phone_number_error_number_in_use, context);
                                break;
                            default:
                                Metrics.LogEvent("Change Phone Number.Send Code.Failure");
                                ErrorNotice.showErrorDialog(R.string.service_error_sms_service, context);
                                break;
                        }
                    }

                    // A failed call gives only a status code. That code goes to the log, and the
                    // user gets a generic notice rather than a dialog.
                    @Override
                    public void onError(int statusCode) {
                        spinnerOverlay.setVisibility(View.INVISIBLE);
                        Log.e(LOGGER_TAG, "Got an error (" + statusCode + ") while attempting to change phone number");
                        ErrorNotice.showNotice(context.getString(R.string.service_error_submitting_change_phone_number));
                    }
                });

                // U+200E keeps the number left to right in right-to-left locales.
                String dialogTitle = context.getString(R.string.sign_in_sms_confirm_num_dialog_title_prefix) + " \u200e" + newInternationalPhoneNumberString + "\u200e";
                // A new dialog is built on each valid click, each bound to the request built in
                // the same click.
                AlertDialog dialog = new AlertDialog.Builder(context).create();
                dialog.setTitle(dialogTitle);
                dialog.setMessage(context.getString(R.string.sign_in_sms_confirm_num_dialog_body));
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.sign_in_sms_confirm_num_dialog_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Metrics.LogEvent("Change Phone Number.Confirm Dialog.Confirmed");
                        // The spinner text is set and the overlay shown before submitting, so the
                        // overlay is visible for the whole request until the handler hides it.
                        String spinnerText = context.getString(R.string.sign_in_sms_validating_spinner_overlay_prefix) + " \u200e" + newInternationalPhoneNumberString + "\u200e";
                        spinnerOverlayText.setText(spinnerText);
                        spinnerOverlay.setVisibility(View.VISIBLE);
                        // Submission happens only here; dismissing the dialog or choosing edit
                        // leaves the request unsent.
                        LearningServiceRestClient.submitRequest(changePhoneNumberRequest);
                        Log.i(LOGGER_TAG, "Submitted change phone number request");
                    }
                });
                // Edit only closes the dialog. Both fields keep their text, and nothing is sent.
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.sign_in_sms_confirm_num_dialog_edit), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Metrics.LogEvent("Change Phone Number.Confirm Number Dialog.Edit");
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Uses the sign-in screen's invalid-number strings for both numbers.
     */
    private void showInvalidNumberDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(getString(R.string.sign_in_sms_invalid_number_title));
        dialog.setMessage(getString(R.string.sign_in_sms_invalid_number_body));
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.sign_in_sms_invalid_number_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow goes through onBackPressed, so it gets the same backward animation as the
        // back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity first, and the animation is then applied to that transition.
        super.onBackPressed();
        NavigationAnimation.backwardSlideAnimation(this);
    }
}
