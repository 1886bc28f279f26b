/*
 * Runs the first step of SMS sign-in: the user enters a phone number in the embedded
 * PhoneNumberEntryFragment and taps the send button. A valid number is formatted in international
 * form and a LoginSMSRestRequest is built for it. A confirmation dialog then shows the number, and
 * only confirming submits the request through LearningServiceRestClient while a spinner overlay
 * covers the screen. The response handler hides the overlay, then either stores the authentication
 * id and opens AuthenticateSMSActivity or shows an error. An invalid number only gets an
 * explanatory dialog and sends nothing.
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
import com.renlevik.learn.service.account.ClientType;
import com.renlevik.learn.service.account.Device;
import com.renlevik.learn.service.account.LoginSMSResponse;
import com.renlevik.learn.service.account.LoginSMSRestRequest;

import java.util.HashMap;
import java.util.Map;

public class SignInSMSActivity extends AppCompatActivity {
    private static final String LOGGER_TAG = "SignInSMSActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        // Kept so the nested listeners and the response handler can refer to the activity, since
        // "this" inside them is the anonymous class.
        final SignInSMSActivity context = this;
        Metrics.LogEvent("SignInSMSActivity.onCreate");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The overlay and its text are final so the dialog and response callbacks can show and
        // hide them later.
        final LinearLayout spinnerOverlay = (LinearLayout) findViewById(R.id.sign_in_spinner_overlay);
        final TextView spinnerOverlayText = (TextView) findViewById(R.id.sign_in_spinner_text);
        Button signInSMSButton = (Button) findViewById(R.id.sign_in_sms_button);
        signInSMSButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                // Reads the number and country code from the fragment at tap time, so each tap
                // uses whatever is currently entered.
                PhoneNumberEntryFragment phoneNumberEntryFragment =
                        (PhoneNumberEntryFragment) getSupportFragmentManager().findFragmentById(R.id.phone_number_fragment);
                EditText phoneNumberInput = (EditText) phoneNumberEntryFragment.getView().findViewById(R.id.phone_number_input);

                // The token id and the device id from preferences are sent along with the number.
                String tokenId = LearnPreferencesFactory.getTokenId();
                final String phoneNumberStr = phoneNumberInput.getText().toString();
                final String countryCode = phoneNumberEntryFragment.getCountryCodeString();

                Device device = new Device()
                        .withClientType(ClientType.CLIENT_ANDROID_SAYHI_LEARN)
                        .withDeviceId(LearnPreferencesFactory.getDeviceId());

                // Validation uses the parsed number together with the selected country code, and
                // the text is formatted only after this passes.
                Phonenumber.PhoneNumber phoneNumber = PhoneNumberUtils.parse(countryCode, phoneNumberStr);
                if (PhoneNumberUtils.isPhoneNumberValid(phoneNumber, countryCode)) {
                    final String internationalPhoneNumberString =
                            PhoneNumberUtils.formatPhoneNumber(countryCode, phoneNumberStr, phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                    // The request and its handler are built here but not sent. Submission happens
                    // only in the dialog's confirm button, so choosing edit discards the request.
                    final LoginSMSRestRequest requestLoginSMS = new LoginSMSRestRequest(device,
                            internationalPhoneNumberString, tokenId, new LearningServiceRestResponseHandler<LoginSMSResponse>() {
                        @Override
                        public void onSuccess(LoginSMSResponse responseBody) {
                            spinnerOverlay.setVisibility(View.INVISIBLE);

                            Map<String, String> dimensions = new HashMap<String, String>();
                            // Only the country code goes into the metrics dimensions, not the
                            // number.
                            dimensions.put("countryCode", countryCode);

                            switch (responseBody.getResponseCode()) {
                                // The only success path; any other response code is treated as a
                                // failure to send the code.
                                case AWAITING_AUTHENTICATION:
                                    Metrics.LogEvent("Sign In.Send Code.Success", dimensions);
                                    Log.d(LOGGER_TAG, "Logging into authentication id");

                                    // Passed on so the next screens know whether the flow began
                                    // from the profile.
                                    final boolean cameFromProfile = getIntent().getBooleanExtra("cameFromProfile", false);
                                    // Saved before the next activity starts, since that screen
                                    // carries on the authentication.
                                    LearnPreferencesFactory.setAuthenticationId(responseBody.getAuthenticationId());
                                    final Intent intentAuthenticate = new Intent(view.getContext(), AuthenticateSMSActivity.class);
                                    intentAuthenticate.putExtra("cameFromProfile", cameFromProfile);
                                    // Also forwards the formatted number and whether the service
                                    // reports a new user.
                                    intentAuthenticate.putExtra("isNewUser", responseBody.getIsNewUser());
                                    intentAuthenticate.putExtra("internationalPhoneNumberString", internationalPhoneNumberString);
                                    startActivity(intentAuthenticate);
                                    NavigationAnimation.forwardSlideAnimation(context);
                                    break;
                                default:
                                    Metrics.LogEvent("Sign In.Send Code.Failure", dimensions);
                                    ErrorNotice.showErrorDialog(R.string.service_error_sms_service, context);
                                    break;
                            }
                        }

                        @Override
                        public void onError(int statusCode) {
                            spinnerOverlay.setVisibility(View.INVISIBLE);
                            Log.e(LOGGER_TAG, "Got an error (" + statusCode + ") while attempting to log into account");
                            ErrorNotice.showNotice(context.getString(R.string.service_error_submitting_log_in));
                        }
                    });

                    // Surrounds the number with left-to-right marks (U+200E) so the plus sign and
                    // digits keep their order inside right-to-left text.
                    String dialogTitle = context.getString(R.string.sign_in_sms_confirm_num_dialog_title_prefix) + " \u200e" + internationalPhoneNumberString + "\u200e";
                    AlertDialog dialog = new AlertDialog.Builder(context).create();
                    dialog.setTitle(dialogTitle);
                    dialog.setMessage(context.getString(R.string.sign_in_sms_confirm_num_dialog_body));
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.sign_in_sms_confirm_num_dialog_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Metrics.LogEvent("Sign In.Confirm Number Dialog.Confirmed");
                            String spinnerText = context.getString(R.string.sign_in_sms_validating_spinner_overlay_prefix) + " \u200e" + internationalPhoneNumberString + "\u200e";
                            spinnerOverlayText.setText(spinnerText);
                            // The overlay is shown before submitting and is hidden again by
                            // onSuccess or onError.
                            spinnerOverlay.setVisibility(View.VISIBLE);
                            LearningServiceRestClient.submitRequest(requestLoginSMS);
                            Log.i(LOGGER_TAG, "Submitted login account request");
                        }
                    });
                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.sign_in_sms_confirm_num_dialog_edit), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Metrics.LogEvent("Sign In.Confirm Number Dialog.Edit");
                            // Closes the dialog without sending anything, leaving the entered
                            // number for correction.
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else {
                    // Reached when the number fails validation; nothing is sent.
                    AlertDialog dialog = new AlertDialog.Builder(context).create();
                    dialog.setTitle(context.getString(R.string.sign_in_sms_invalid_number_title));
                    dialog.setMessage(context.getString(R.string.sign_in_sms_invalid_number_body));
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.sign_in_sms_invalid_number_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        });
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
        // Plays the backward slide after the default back handling closes the screen.
        super.onBackPressed();
        NavigationAnimation.backwardSlideAnimation(this);
    }
}
