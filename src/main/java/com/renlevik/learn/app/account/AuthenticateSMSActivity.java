package com.renlevik.learn.app.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlevik.learn.R;
import com.renlevik.learn.app.shared.ErrorNotice;
import com.renlevik.learn.app.shared.LearnPreferencesFactory;
import com.renlevik.learn.app.shared.NavigationAnimation;
import com.renlevik.learn.metrics.Metrics;
import com.renlevik.learn.service.LanguageCode;
import com.renlevik.learn.service.LearningServiceRestClient;
import com.renlevik.learn.service.LearningServiceRestResponseHandler;
import com.renlevik.learn.service.account.AuthenticateSMSResponse;
import com.renlevik.learn.service.account.AuthenticateSMSRestRequest;
import com.renlevik.learn.service.account.AuthenticationType;
import com.renlevik.learn.service.account.ClientType;
import com.renlevik.learn.service.account.Device;
import com.renlevik.learn.service.account.LoginSMSResponse;
import com.renlevik.learn.service.account.LoginSMSRestRequest;

/**
 * Authentication activity that accepts an authentication code as one of our first steps in
 * authenticating the user's phone number.
 *
 */
public class AuthenticateSMSActivity extends AppCompatActivity {
    private static final String LOGGER_TAG = "AuthenticateSMSActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authenticate_sms);
        Metrics.LogEvent("AuthenticateSMSActivity.onCreate");

        super.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Initialize page elements.
        final EditText authenticationCodeInput = (EditText) findViewById(R.id.authenticate_sms_input);
        Button submitButton = (Button) findViewById(R.id.authenticate_sms_button);
        final LinearLayout spinnerOverlay = (LinearLayout) findViewById(R.id.authenticate_spinner_overlay);

        // Set the phone number title header
        final String internationalPhoneNumberString = getIntent().getStringExtra("internationalPhoneNumberString");
        // The U+200E left-to-right marks keep the phone number displayed left to right even when
        // the UI runs in a right-to-left locale.
        this.setTitle("\u200E" + internationalPhoneNumberString + "\u200E");

        // Initial code field state: "- - -  - - -" with all code characters deleted.
        authenticationCodeInput.setText("- - -  - - -");
        // Place the cursor after the first character.
        authenticationCodeInput.setSelection(1);

        // Disable all clipboard actions on authentication code input.
        authenticationCodeInput.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            // Returning false stops the action mode from starting, so no copy, cut or paste menu
            // appears on the code field.
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }
            public void onDestroyActionMode(ActionMode mode) {}
        });

        final Context context = this;
        // Add authentication code input listener.
        authenticationCodeInput.addTextChangedListener(new TextWatcher() {
            // Position of the next code character in the field, the text of the current change
            // and the text it replaced.
            int position = 0;
            // Template layout: the digits sit at indices 0, 2, 4, 7, 9 and 11 of the 12-character
            // text. position is the next index to fill. A value of 13 means all six digits are
            // entered.
            CharSequence charSequence;
            CharSequence beforeCharSequence; // Deleted sequence, a string since delete 1 char
            int startOfChange = 0;
            int endOfChange = 0;

            // State variables tracking which step of an insertion or a deletion the watcher is in.
            boolean isRealChange = true;
            // Each edit this watcher makes re-enters these callbacks synchronously. isRealChange
            // is cleared before the watcher's own insertion edits, so those edits are not recorded
            // as user input.
            boolean isSecondChange = false;
            boolean isDelete = false;
            // A one-character delete runs three nested passes. The first restores the deleted
            // character, the second turns the last entered digit back into a dash, and the third
            // absorbs the callback from that edit.
            boolean isDeleteSecondChange = false;
            boolean isDeleteThirdChange = false;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Saves relevant text change variables for a change made by the user.

                // Var before is the number of characters replaced from the char start.
                // Var count is the number of new characters replacing before many characters from
                // start.
                if (isRealChange) {
                    // Get the start and end of the change.
                    startOfChange = start;
                    // count is the number of inserted characters, so charSequence holds exactly
                    // what the user typed.
                    endOfChange = startOfChange + count;
                    // Saves the text that is being changed in TextInput.
                    charSequence = s.subSequence(startOfChange, endOfChange);

                    // Check if this is a deletion entry.
                    if (!isDeleteThirdChange && before == 1 && count == 0) {
                        isDelete = true;
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Saves the text that is being change. Will only be used in delete.
                beforeCharSequence = s.subSequence(start, start + count);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (isDelete) {
                    // Don't continue to next delete iteration next call to afterTextChanged.
                    isDelete = false;
                    // Continue to next delete iteration.
                    isDeleteSecondChange = true;
                    // Put the deleted character back.
                    String text = editable.toString();
                    // Reinserting the deleted text at startOfChange restores the 12-character
                    // template, keeping the digit indices fixed. setText re-enters
                    // afterTextChanged, which runs the second pass before this branch returns.
                    text = text.substring(0, startOfChange) + this.beforeCharSequence +
                            text.substring(startOfChange, text.length());
                    authenticationCodeInput.setText(text);
                    authenticationCodeInput.setSelection(1);
                    return;
                }
                else if (isDeleteSecondChange) {
                    // Don't continue to next delete iteration next call to afterTextChanged.
                    isDeleteSecondChange = false;
                    // If no code characters were entered, do nothing.
                    if (position == 0) {
                        return;
                    }

                    // Continue to next delete iteration.
                    isDeleteThirdChange = true;
                    // Step back to the last entered code character.
                    if (position == 7) {
                        // Extra backwards step for the space between the two groups.
                        position -= 3;
                    } else {
                        position -= 2;
                    }

                    // Example: with all six digits in, position steps from 13 back to 11. From 7
                    // it steps back 3 to 4, over the double space.
                    String text = editable.toString();
                    // Put in the dash.
                    text = text.substring(0, position) + "-" +
                            text.substring(position + 1, text.length());
                    // This setText re-enters with isDeleteThirdChange set, which ends the deletion
                    // without moving position again.
                    authenticationCodeInput.setText(text);
                    authenticationCodeInput.setSelection(1);
                    return;
                } else if (isDeleteThirdChange) {
                    // The change was made by this watcher; end the deletion.
                    isDeleteThirdChange = false;
                    return;
                } else if (isRealChange) {
                    // Step 1 of an insertion: remove the typed text, it is placed over the dash
                    // at the current position in the next step.
                    isRealChange = false;
                    isSecondChange = true;
                    // Removing the typed text re-enters afterTextChanged synchronously with
                    // isSecondChange set. As a result, the insertion never changes the template's
                    // length.
                    editable.replace(this.startOfChange, this.endOfChange, "");
                    return;
                } else if (isSecondChange) {
                    // Step 2: replace the dash at the current position with the typed text.
                    isSecondChange = false;
                    // Only replace if the code isn't complete yet.
                    if (position != 13) {
                        // Replacing the dash re-enters a third time with all flags clear, which
                        // falls through to the advance below.
                        editable.replace(position, position + 1, charSequence);
                    } else {
                        // The code is already complete, so the typed text stays removed and the
                        // next key is handled as a fresh user change.
                        isRealChange = true;
                    }
                    return;
                }

                // Move to the next code character, skipping the space between the two groups.
                if (position == 4) {
                    // From 4 the next digit is at 7, because indices 5 and 6 hold the double
                    // space. Full sequence: 0, 2, 4, 7, 9, 11, then 13 after the sixth digit.
                    position += 3;
                } else {
                    position += 2;
                }

                // Start next iteration by allowing a real change to occur
                isRealChange = true;


                // Submit code when input field is complete.
                if (position == 13) {
                    // Reads the six digit slots of the template. Submission runs each time
                    // position reaches 13, including after a digit is deleted and typed again.
                    String code = Character.toString(editable.charAt(0)) +
                            Character.toString(editable.charAt(2)) +
                            Character.toString(editable.charAt(4)) +
                            Character.toString(editable.charAt(7)) +
                            Character.toString(editable.charAt(9)) +
                            Character.toString(editable.charAt(11));
                    Metrics.LogEvent("Authenticate.Submit Code");
                    AuthenticateSMSActivity.this.submitCode(code, context, internationalPhoneNumberString, spinnerOverlay, authenticationCodeInput);
                }

            }
        });

        // Add resend authentication code button listener
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Metrics.LogEvent("Authenticate.Main Activity.Resend Code");
                resendCode(internationalPhoneNumberString, spinnerOverlay, authenticationCodeInput);
            }
        });
    }



    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow goes through onBackPressed, so it gets the same backward slide animation as
        // the back key.
        if(id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        NavigationAnimation.backwardSlideAnimation(this);
    }

    /**
     * Clears the entered digits, requests a new code for the number and shows an informational
     * dialog. The dialog appears right after submitting, without waiting for the response.
     */
    private void resendCode(String internationalPhoneNumberString, LinearLayout spinnerOverlay, EditText authenticationCodeInput) {
        // Show spinner screen layer.
        TextView codeValidationPrompt = (TextView) spinnerOverlay.findViewById(R.id.authenticate_spinner_overlay_text_view);
        codeValidationPrompt.setText(getResources().getString(R.string.authenticate_sms_resending_code));
        spinnerOverlay.setVisibility(View.VISIBLE);

        // Clear all code characters when resending an authentication code.
        authenticationCodeInput.getText().delete(0,1);
        // The watcher sees each delete(0, 1) as a one-character deletion. It restores index 0 and
        // turns the last entered digit back into a dash, so six calls clear up to all six digits.
        // With no digits entered, a call only restores the template.
        authenticationCodeInput.getText().delete(0,1);
        authenticationCodeInput.getText().delete(0, 1);
        authenticationCodeInput.getText().delete(0, 1);
        authenticationCodeInput.getText().delete(0, 1);
        authenticationCodeInput.getText().delete(0, 1);

        // Prepare login request
        String tokenId = LearnPreferencesFactory.getTokenId();
        final Device device = new Device()
                .withClientType(ClientType.CLIENT_ANDROID_SAYHI_LEARN)
                .withDeviceId(LearnPreferencesFactory.getDeviceId());
        LearningServiceRestClient.submitRequest(new LoginSMSRestRequest(device, internationalPhoneNumberString, tokenId, new LearningServiceRestResponseHandler<LoginSMSResponse>() {
            @Override
            public void onSuccess(LoginSMSResponse response) {
                spinnerOverlay.setVisibility(View.INVISIBLE);

                // Only AWAITING_AUTHENTICATION replaces the stored authentication id that
                // submitCode sends. Any other response code keeps the previous id and shows
                // nothing.
                switch (response.getResponseCode()) {
                    case AWAITING_AUTHENTICATION:
                        Log.d(LOGGER_TAG, "Logging into authentication id: " + response.getAuthenticationId());

                        // Store authentication id for future verify code calls.
                        LearnPreferencesFactory.setAuthenticationId(response.getAuthenticationId());
                        break;

                    default:
                        break;

                }
            }

            @Override
            public void onError(int errorCode) {
                spinnerOverlay.setVisibility(View.INVISIBLE);

                Log.e(LOGGER_TAG, "Got an error (" + errorCode + ") while attempting to resend code");
                ErrorNotice.showNotice(getString(R.string.service_error_submitting_log_in));
            }
        }));

        Log.i(LOGGER_TAG, "Submitted login account request");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.authenticate_sms_resending_code);
        builder.setMessage(R.string.authenticate_sms_resending_code_message);
        builder.setPositiveButton(R.string.alert_btn_positive, null);
        builder.show();
    }

    /**
     * Verifies the code against the authentication id stored by the last login or resend. The
     * spinner is hidden again on every outcome.
     */
    private void submitCode(String code, final Context context, final String internationalPhoneNumberString, final LinearLayout spinnerOverlay, final EditText authenticationCodeInput) {
        // Show spinner screen layer.
        TextView codeValidationPrompt = (TextView) spinnerOverlay.findViewById(R.id.authenticate_spinner_overlay_text_view);
        codeValidationPrompt.setText(getResources().getString(R.string.authenticate_sms_validating_code));
        spinnerOverlay.setVisibility(View.VISIBLE);


        // Prepare authentication code request
        String authenticationId = LearnPreferencesFactory.getAuthenticationId();
        final Device device = new Device()
                .withClientType(ClientType.CLIENT_ANDROID_SAYHI_LEARN)
                .withDeviceId(LearnPreferencesFactory.getDeviceId());
        final Activity activity = this;
        LearningServiceRestClient.submitRequest(new AuthenticateSMSRestRequest(device, code, authenticationId, new LearningServiceRestResponseHandler<AuthenticateSMSResponse>() {
            @Override
            public void onSuccess(AuthenticateSMSResponse response) {
                spinnerOverlay.setVisibility(View.INVISIBLE);

                switch (response.getResponseCode()) {
                    case SUCCESS:
                        Log.d(LOGGER_TAG, "Authenticated user");
                        Log.d(LOGGER_TAG, "User's last L2: " + response.getLastL2());

                        // Store token in storage
                        LearnPreferencesFactory.setTokenId(response.getTokenId());

                        // Update authentication type to SMS
                        LearnPreferencesFactory.setAuthenticationType(AuthenticationType.SMS.toString());

                        // Store "last L2" in preferences
                        LearnPreferencesFactory.setSelectedL2(LanguageCode.forValue(response.getLastL2()));
                        // A null journey id keeps whatever journey id was stored before.
                        if (response.getCurrentJourneyId() != null) {
                            LearnPreferencesFactory.setCurrentJourneyId(response.getCurrentJourneyId());
                        }

                        // After a phone number change show its success screen, otherwise the sign in success screen.
                        if (AuthenticateSMSActivity.this.getIntent().getBooleanExtra("isChangePhoneNumber", false)){
                            Intent changeNumberSuccessIntent = new Intent(context, ChangePhoneNumberSuccessActivity.class);
                            changeNumberSuccessIntent.putExtra("internationalPhoneNumberString", internationalPhoneNumberString);
                            AuthenticateSMSActivity.this.startActivity(changeNumberSuccessIntent);
                            NavigationAnimation.forwardSlideAnimation(activity);
                        } else {
                            Intent signInSuccessIntent = new Intent(context, SignInSuccessActivity.class);
                            signInSuccessIntent.putExtra("cameFromProfile", AuthenticateSMSActivity.this.getIntent().getBooleanExtra("cameFromProfile", false));
                            signInSuccessIntent.putExtra("isNewUser", AuthenticateSMSActivity.this.getIntent().getBooleanExtra("isNewUser", false));
                            AuthenticateSMSActivity.this.startActivity(signInSuccessIntent);
                            NavigationAnimation.forwardSlideAnimation(activity);
                        }

                        break;

                    default:
                        // Every response code other than SUCCESS is treated as an invalid code.
                        // The dialog offers either dismissal or a resend.
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle(getString(R.string.auth_sms_invalid_code_dialog_title));
                        alertDialog.setMessage(getString(R.string.auth_sms_invalid_code_dialog_body));
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.auth_sms_invalid_code_dialog_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Metrics.LogEvent("Authenticate.Invalid Code Dialog.Ok");
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.auth_sms_invalid_code_dialog_resend),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Metrics.LogEvent("Authenticate.Invalid Code Dialog.Resend Code");
                                        // Resend reuses the same overlay and input, so the watcher
                                        // clears the entered digits before the new request.
                                        resendCode(internationalPhoneNumberString, spinnerOverlay, authenticationCodeInput);
                                    }
                                });

                        Metrics.LogEvent("Authenticate.Invalid Code Dialog.Presented");
                        alertDialog.show();
                        Metrics.LogEvent("_userauth.auth_fail");

                        break;
                }
            }

            @Override
            public void onError(int errorCode) {
                spinnerOverlay.setVisibility(View.INVISIBLE);

                Log.e(LOGGER_TAG, "Got an error (" + errorCode + ") while attempting to authenticate SMS");
                ErrorNotice.showNotice(getString(R.string.service_error_submitting_authenticate_sms));
            }
        }));

        Log.i(LOGGER_TAG, "Submitted authenticate account request");
    }
}
