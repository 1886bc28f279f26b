/*
 * Shows the profile screen, picking one of two layouts by whether the stored authentication type
 * is exactly the SMS name. onCreate inflates the chosen layout into a view stub and wires its
 * buttons, and on the signed-in layout it also wires the name fields. onStart finds the language
 * fragments that belong to that layout and fills them either from preferences or from a service
 * fetch of the user. It then attaches spinner listeners that write language changes through
 * LanguageHelper. Name edits are sent through the static updateUser on focus loss, on Done, on
 * pause and on back.
 */
package com.renlevik.learn.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlevik.learn.R;
import com.renlevik.learn.app.account.AccountHelper;
import com.renlevik.learn.app.account.ChangePhoneNumberActivity;
import com.renlevik.learn.app.account.LanguageHelper;
import com.renlevik.learn.app.account.LanguageSelectionFragment;
import com.renlevik.learn.app.account.SignInSMSActivity;
import com.renlevik.learn.app.account.SignOutPrepActivity;
import com.renlevik.learn.app.shared.ErrorNotice;
import com.renlevik.learn.app.shared.LearnBaseActivity;
import com.renlevik.learn.app.shared.LearnPreferencesFactory;
import com.renlevik.learn.app.shared.NavigationAnimation;
import com.renlevik.learn.metrics.Metrics;
import com.renlevik.learn.service.LearningServiceRestClient;
import com.renlevik.learn.service.LearningServiceRestResponseHandler;
import com.renlevik.learn.service.account.AuthenticationType;
import com.renlevik.learn.service.account.GetUserResponse;
import com.renlevik.learn.service.account.GetUserRestRequest;
import com.renlevik.learn.service.account.User;

import java.util.Objects;

public class ProfileActivity extends LearnBaseActivity {

    /**
     * Copied from the launching intent in onCreate. When false, the up intent gets clear-top and
     * single-top flags, so an existing parent instance is brought forward instead of a new one
     * being created. When true, those flags are left off.
     */
    private boolean shouldRecreateHomeActivity = false;
    /**
     * Both name fields are assigned only in the signed-in branch of onCreate and stay null
     * otherwise. onPause and onBackPressed test for that null to skip saving names when no one is
     * signed in.
     */
    private EditText firstNameEditText; // private so can update when on pause
    private EditText lastNameEditText; // private so can update when on pause
    private static final String LOGGER_TAG = "ProfileActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        Metrics.LogEvent("ProfileActivity.onCreate");

        // The Up arrow is replaced by a close icon. Pressing it still arrives as
        // android.R.id.home, which onOptionsItemSelected turns into a back press.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);

        // Defaults to false when the launching intent carries no such extra.
        shouldRecreateHomeActivity = this.getIntent().getBooleanExtra("shouldRecreateHomeActivity", false);

        ViewStub stub = (ViewStub) findViewById(R.id.profile_layout_stub);

        // Objects.equals treats a null stored type as unequal, so a missing type and every type
        // other than SMS get the not-signed-in layout.
        if (!Objects.equals(LearnPreferencesFactory.getAuthenticationType(), AuthenticationType.SMS.toString())) {
            stub.setLayoutResource(R.layout.content_profile_not_signed_in);
            stub.inflate();

            // Captured because inside the anonymous listeners 'this' is the listener, while the
            // slide animation needs the activity.
            final Activity activity = this;

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            Button signIn = (Button) findViewById(R.id.profile_sign_in_button);
            signIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Metrics.LogEvent("Profile.Sign In");
                    Intent intent = new Intent(v.getContext(), SignInSMSActivity.class);
                    // Marks the sign-in screen as having been started from this screen.
                    intent.putExtra("cameFromProfile", true);
                    startActivity(intent);
                    // The animation call comes after startActivity so it applies to the transition
                    // just started.
                    NavigationAnimation.forwardSlideAnimation(activity);
                }
            });
        } else {
            stub.setLayoutResource(R.layout.content_profile_signed_in);
            stub.inflate();

            final Activity activity = this;

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            Button signOut = (Button) findViewById(R.id.profile_sign_out_button);
            Button changePhoneNumber = (Button) findViewById(R.id.profile_change_phone_number_button);
            // The two name fields are kept in instance fields rather than locals so that onPause
            // and onBackPressed can read their latest text.
            firstNameEditText = (EditText) findViewById(R.id.profile_first_name_input);
            lastNameEditText = (EditText) findViewById(R.id.profile_last_name_input);


            signOut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(LOGGER_TAG, "User Signing Out");
                    Metrics.LogEvent("Profile.Sign Out");


                    Intent intent = new Intent(v.getContext(), SignOutPrepActivity.class);
                    startActivity(intent);
                    NavigationAnimation.forwardSlideAnimation(activity);
                }
            });

            changePhoneNumber.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.i(LOGGER_TAG, "User Changing Phone Number");
                    Metrics.LogEvent("Profile.Change Phone Number");

                    Intent intent = new Intent(v.getContext(), ChangePhoneNumberActivity.class);
                    startActivity(intent);
                    NavigationAnimation.forwardSlideAnimation(activity);
                }
            });
            // Keeps the keyboard closed when the screen opens, even though the layout has editable
            // name fields.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            // Fires when the first name field loses focus. The update object carries only the
            // first name, and the last name is left unset on it.
            firstNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        Log.i(LOGGER_TAG, "Lost focus on first name EditText");
                        updateUser(new User()
                                        .withFirstName(firstNameEditText.getText().toString()),
                                LearnPreferencesFactory.getTokenId(),
                                activity);
                    }
                }
            });
            // Mirrors the first-name handler: losing focus sends an update holding only the last
            // name.
            lastNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        Log.i(LOGGER_TAG, "Lost focus on last name EditText");
                        updateUser(new User()
                                        .withLastName(lastNameEditText.getText().toString())
                                , LearnPreferencesFactory.getTokenId()
                                , activity);
                    }
                }
            });
            // Only the last name field reacts to Done. The first name field is saved through focus
            // loss or the lifecycle saves.
            lastNameEditText.setOnEditorActionListener((new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean handled = false;
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            Log.i(LOGGER_TAG, "Done pressed on last name EditText");
                            updateUser(new User()
                                    .withLastName(lastNameEditText.getText().toString())
                                    , LearnPreferencesFactory.getTokenId()
                                    , activity);
                        }
                        // handled is never set to true, so the listener reports the action as not
                        // consumed and the editor's default Done handling still runs.
                        return handled;
                    }
                }));
        }
    }

    /**
     * Refresh data in views that needs updating from service
     * or from preferences
     */
    @Override
    public void onStart() {
        super.onStart();

        // Only shows a notice. The rest of onStart still runs, including a possible service
        // request.
        if (!isNetworkAvailable()) {
            showNoNetworkMessge();
        }

        // Looked up again here rather than read from the fields. On the not-signed-in layout these
        // lookups can return null, and getUser's success handler checks each view before writing
        // to it.
        EditText firstNameInput = (EditText) findViewById(R.id.profile_first_name_input);
        EditText lastNameInput = (EditText) findViewById(R.id.profile_last_name_input);
        TextView phoneNumberTextView = (TextView) findViewById(R.id.profile_phone_number_text_view);

        LinearLayout spinnerOverlay = (LinearLayout) findViewById(R.id.profile_spinner_overlay);

        LanguageSelectionFragment languageSelectionFragment;
        LanguageSelectionFragment nativeLanguageSelectionFragment;

        // Find the language fragments of the layout for the sign in status
        if (Objects.equals(LearnPreferencesFactory.getAuthenticationType(), AuthenticationType.SMS.toString())) {
            languageSelectionFragment = (LanguageSelectionFragment)
                    getSupportFragmentManager().findFragmentById(R.id.language_fragment_signed_in);
            nativeLanguageSelectionFragment = (LanguageSelectionFragment)
                    getSupportFragmentManager().findFragmentById(R.id.native_language_fragment_signed_in);
        } else {
            languageSelectionFragment = (LanguageSelectionFragment)
                    getSupportFragmentManager().findFragmentById(R.id.language_fragment_not_signed_in);
            nativeLanguageSelectionFragment = (LanguageSelectionFragment)
                    getSupportFragmentManager().findFragmentById(R.id.native_language_fragment_not_signed_in);
        }

        // No stored type counts as not signed in. Otherwise valueOf throws unless the preference
        // holds an exact AuthenticationType name. Any type other than NO_AUTH fetches from the
        // service, even when the not-signed-in layout is shown.
        if (LearnPreferencesFactory.getAuthenticationType() == null
                || AuthenticationType.valueOf(LearnPreferencesFactory.getAuthenticationType()) == AuthenticationType.NO_AUTH) {
            // On this path the spinner is filled from the locally stored L2, and no request is
            // made.
            languageSelectionFragment.setLanguageSpinner(LearnPreferencesFactory.getSelectedL2().toString());
        } else {
            // All found views and fragments are handed to getUser, so its callbacks fill them from
            // the fetched user.
            getUser(LearnPreferencesFactory.getTokenId(),
                    getApplicationContext(),
                    firstNameInput,
                    lastNameInput,
                    phoneNumberTextView,
                    spinnerOverlay,
                    languageSelectionFragment,
                    nativeLanguageSelectionFragment
            );
        }

        // These setup steps run on both paths. The spinner is set from preferences here as well.
        // getUser's success handler separately sets it from the user's last L2 when that value is
        // present.
        languageSelectionFragment.setLanguageList(LanguageHelper.getSupportedL2s());
        languageSelectionFragment.setMetricsActivity("LanguageSelection");
        languageSelectionFragment.setLanguageSpinner(LearnPreferencesFactory.getSelectedL2().toString());
        // Any item selection on the target language spinner is written straight through
        // LanguageHelper.changeL2.
        languageSelectionFragment.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view,
                                       int position,
                                       long id) {
                LanguageHelper.changeL2(languageSelectionFragment.getSelectedLanguage());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        nativeLanguageSelectionFragment.setLanguageList(LanguageHelper.getSupportedL1s());
        nativeLanguageSelectionFragment.setMetricsActivity("NativeLanguageSelection");
        // The native language fragment reuses the same fragment class, so its label text is
        // overridden here.
        nativeLanguageSelectionFragment.setLanguageSelectionText(
                getString(R.string.onboarding_native_language_label));
        nativeLanguageSelectionFragment.setLanguageSpinner(LearnPreferencesFactory.getSelectedL1().toString());
        nativeLanguageSelectionFragment.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                                      @Override
                                                                      public void onItemSelected(AdapterView<?> parent,
                                                                                                 View view,
                                                                                                 int position,
                                                                                                 long id) {
                                                                          // Changing L1 happens first, so the L2 list read
                                                                          // next reflects the new native language. L2 is then
                                                                          // reset to the first entry of that list and shown in
                                                                          // the spinner, which requires at least one supported
                                                                          // L2.
                                                                          LanguageHelper.changeL1(nativeLanguageSelectionFragment.getSelectedLanguage());
                                                                          languageSelectionFragment.setLanguageList(LanguageHelper.getSupportedL2s());
                                                                          LanguageHelper.changeL2(LanguageHelper.getSupportedL2s().get(0));
                                                                          languageSelectionFragment.setLanguageSpinner(LearnPreferencesFactory.getSelectedL2().toString());
                                                                      }

                                                                      @Override
                                                                      public void onNothingSelected(AdapterView<?> parent) {
                                                                      }
                                                                  }
        );
    }

    /**
     * On Up button clicked, handle it as a back press.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled here. Any other item is passed to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                // Call back press so custom open/close animations will run
                onBackPressed();
                // Returning true marks the Up press as consumed, so the superclass does not also
                // navigate.
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Update user with values of EditText fields
     */
    @Override
    public void onPause () {
        // Runs on every pause, including when the sign-out or change-phone-number screens open
        // over this one. Both names are sent together in one update.
        super.onPause();
        if (firstNameEditText != null && lastNameEditText != null) {
            updateUser(
                    new User()
                            .withFirstName(firstNameEditText.getText().toString())
                            .withLastName(lastNameEditText.getText().toString()),
                    LearnPreferencesFactory.getTokenId(),
                    this
            );
        }
    }

    @Override
    public void onBackPressed() {
        // The superclass back handling runs first. After it, the names are saved and the activity
        // navigates up to its declared parent.
        super.onBackPressed();
        if (firstNameEditText != null && lastNameEditText != null) {
            updateUser(
                    new User()
                            .withFirstName(firstNameEditText.getText().toString())
                            .withLastName(lastNameEditText.getText().toString()),
                    LearnPreferencesFactory.getTokenId(),
                    this
            );
        }
        // Built from the parent activity declared for this activity in the manifest.
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        if (!shouldRecreateHomeActivity) {
            upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            upIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        NavUtils.navigateUpTo(this, upIntent);
        // The parent enters with fade_forward while this screen exits with slide_down.
        overridePendingTransition(R.anim.fade_forward, R.anim.slide_down);
    }

    /**
     * Update Current User's profile through AccountHelper
     */
    public static void updateUser(
            User userUpdate,
            String tokenId,
            Context context
    ) {
        // Being static, the method receives the token and Context from its callers, which lets the
        // anonymous listeners and lifecycle methods share it. Each call logs one metrics event and
        // then delegates to AccountHelper.
        Metrics.LogEvent("Profile.Updating User Profile");
        AccountHelper.updateUser(userUpdate, tokenId, context);
    }

    private void getUser(String tokenId,
                         Context context,
                         final EditText firstNameEditText,
                         final EditText lastNameEditText,
                         final TextView phoneNumberTextView,
                         final LinearLayout spinnerOverlay,
                         final LanguageSelectionFragment languageSelectionFragment,
                         final LanguageSelectionFragment nativeLanguageSelectionFragment) {
        // The overlay is shown before the request is submitted, and both callbacks hide it again
        // before handling the result.
        spinnerOverlay.setVisibility(View.VISIBLE);
        LearningServiceRestClient.submitRequest(
                new GetUserRestRequest(
                        tokenId,
                        new LearningServiceRestResponseHandler<GetUserResponse>() {
                            @Override
                            public void onSuccess(GetUserResponse getUserResponse) {
                                spinnerOverlay.setVisibility(View.INVISIBLE);
                                // Only SUCCESS fills the views. Every other response code ends in
                                // the update-user error dialog.
                                switch (getUserResponse.getResponseCode()) {
                                    case SUCCESS:
                                        Log.d(LOGGER_TAG, "Successfully got user");
                                        User user = getUserResponse.getUser();
                                        if (user.getLanguage() != null) {
                                            Log.e(LOGGER_TAG, user.getLanguage().toString());
                                        }
                                        if (user.getDeviceLanguage() != null) {
                                            Log.e(LOGGER_TAG, user.getDeviceLanguage().toString());
                                        }
                                        // The null checks matter because these views come from
                                        // findViewById, which returns null when the inflated
                                        // layout lacks the id.
                                        if (firstNameEditText != null) {
                                            firstNameEditText.setText(user.getFirstName());
                                        }
                                        if (lastNameEditText != null) {
                                            lastNameEditText.setText(user.getLastName());
                                        }
                                        if (phoneNumberTextView != null) {
                                            phoneNumberTextView.setText(user.getPhoneNumber());
                                        }

                                        // TODO Cache set language L2 on Listener initialization and set that as default
                                        if (user.getLastL2() != null) {
                                            // Applied only when the service returns a last L2, so
                                            // otherwise the spinner keeps the value set from
                                            // preferences in onStart.
                                            languageSelectionFragment.setLanguageSpinner(user.getLastL2().toString());
                                        }
                                        // TODO Cache set language L1 on Listener initialization and set that as default
                                        if (user.getLanguage() != null) {
                                            nativeLanguageSelectionFragment.setLanguageSpinner(user.getLanguage().toString());
                                        }

                                        // Stores the fetched user as the process-wide current
                                        // user. This also passes the user id to Metrics.
                                        SayHiLearnApplicationContext.setCurrentUser(user);
                                        break;
                                    // There is no break here, so INVALID_TOKEN falls through into
                                    // default. It therefore also logs the error and shows the
                                    // error dialog.
                                    case INVALID_TOKEN:
                                        Log.d(LOGGER_TAG, "Invalid token for getUser");
                                        // TODO Trigger logout
                                    default:
                                        Log.e(LOGGER_TAG, "Error updating user: " + getUserResponse.getResponseCode());
                                        ErrorNotice.showErrorDialog(
                                                R.string.service_error_submitting_update_user,
                                                ProfileActivity.this
                                        );
                                }
                            }
                            @Override
                            public void onError(int errorCode) {
                                // Transport-level failures get a short notice instead of the
                                // dialog that non-success response codes show.
                                spinnerOverlay.setVisibility(View.INVISIBLE);
                                Log.e(LOGGER_TAG, "Got an error (" + errorCode + ") while attempting to getUser");
                                ErrorNotice.showNotice(
                                        getString(R.string.service_error_submitting_get_user)
                                );
                                //TODO Trigger Branded Network connection error message
                            }
                        }
                )
        );
    }
}
