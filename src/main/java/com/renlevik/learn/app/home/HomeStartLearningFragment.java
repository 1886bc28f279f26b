/*
 * Drives the home screen's start-learning panel. Each time the fragment starts, it labels the
 * screen with the learning language, fetches the current learning journey and then fetches the
 * theme list to find that journey's theme. The journey response fills shared preferences and the
 * three journey flags, which the start button reads later. Pressing start checks microphone
 * permission, then the network, then that a theme is selected. It then either creates a journey
 * session and opens the session preview, or opens the placement test nag screen. The duration
 * spinner is backed by SessionDurationAdapter, and its current value goes into session requests
 * and intent extras.
 */
package com.renlevik.learn.app.home;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.renlevik.android.networking.NetworkingUtils;
import com.renlevik.learn.R;
import com.renlevik.learn.app.SayHiLearnApplicationContext;
import com.renlevik.learn.app.session.PlacementTestNagActivity;
import com.renlevik.learn.app.session.SessionPreviewActivity;
import com.renlevik.learn.app.shared.ErrorNotice;
import com.renlevik.learn.app.shared.LearnPreferencesFactory;
import com.renlevik.learn.app.shared.NavigationAnimation;
import com.renlevik.learn.app.shared.StringUtils;
import com.renlevik.learn.learning.Theme;
import com.renlevik.learn.service.LanguageCode;
import com.renlevik.learn.service.LearningServiceRestClient;
import com.renlevik.learn.service.LearningServiceRestResponseHandler;
import com.renlevik.learn.service.learning.JourneySessionCreateRequest;
import com.renlevik.learn.service.learning.JourneySessionCreateRestMessage;
import com.renlevik.learn.service.learning.JourneySessionResponse;
import com.renlevik.learn.service.learning.LearningJourneyRequest;
import com.renlevik.learn.service.learning.LearningJourneyResponse;
import com.renlevik.learn.service.learning.LearningJourneyRestRequest;
import com.renlevik.learn.service.learning.PlacementTestStatus;
import com.renlevik.learn.service.learning.ThemesRequest;
import com.renlevik.learn.service.learning.ThemesResponse;
import com.renlevik.learn.service.learning.ThemesRestRequest;

import java.util.List;

public class HomeStartLearningFragment extends Fragment {

    private static final String LOGGER_TAG = "HStartLearningFragment";

    /**
     * Application context captured in onViewCreated and read later by loadTheme's success callback
     * and by configureThemeIcon, so both rely on onViewCreated having already run.
     */
    private Context context;

    private TextView titleLabel;
    private Spinner durationSpinner;
    private SessionDurationAdapter durationAdapter;
    /**
     * Theme list from the most recent successful themes response, replaced on every load.
     */
    private List<Theme> allThemes;
    /**
     * Theme matched by loadTheme; null until a themes response contains an enabled theme whose
     * label matches, and while it is null the start button's click handler does nothing.
     */
    private Theme selectedTheme;
    private TextView themeLabelTextView;
    private ImageView themeIconImageView;
    /**
     * Enabled at full opacity when loadTheme matches a theme, and disabled at 0.4 opacity when it
     * does not.
     */
    private Button startLearningButton;

    // Metadata for current journey
    private boolean journeyHasNonPlacementTestHistory;
    /**
     * Together with journeyHasNonPlacementTestHistory this decides whether start opens the
     * placement test nag instead of a timed session.
     */
    private PlacementTestStatus journeyPlacementTestStatus;
    /**
     * When true, start creates a Sequential session straight away and skips the nag check; it is
     * also passed to the session preview as "isPlacementTest".
     */
    private boolean journeyIsOnPlacementTest;

    /**
     * Request code handed to ActivityCompat.requestPermissions along with the host activity, so
     * that activity receives the permission result tagged with this value.
     */
    public static final int MIC_PERMISSION_REQUEST_CODE = 24;

    /**
     * With these defaults, start would skip the nag and create a Timed session before any journey
     * response arrives, but selectedTheme is still null at that point, so nothing starts until
     * both responses have come back.
     */
    public HomeStartLearningFragment() {
        this.journeyHasNonPlacementTestHistory = true;
        this.journeyPlacementTestStatus = PlacementTestStatus.COMPLETE;
        this.journeyIsOnPlacementTest = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_home_start_learning, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // getActivity() is dereferenced directly, so view setup requires the fragment to be
        // attached; the final local is also captured by the click handlers below.
        final FragmentActivity fragmentActivity = getActivity();
        this.context = fragmentActivity.getApplicationContext();

        this.durationAdapter = new SessionDurationAdapter(getContext());
        durationAdapter.setDropDownViewResource(R.layout.duration_dd_spinner_item);

        // The adapter and the spinner are both assigned before the default duration is applied,
        // because setSelectedDuration reads both of them.
        this.durationSpinner = (Spinner) view.findViewById(R.id.duration_spinner);
        durationSpinner.setAdapter(durationAdapter);
        // Selections are not tracked here; getSelectedDuration reads the spinner position whenever
        // a duration is needed.
        durationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Leave empty for now
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Leave empty for now
            }
        });

        // Default to 20 minutes
        this.setSelectedDuration(this.getDefaultDuration());

        // Language label
        titleLabel = (TextView) view.findViewById(R.id.learn_language_title);

        themeLabelTextView = (TextView) view.findViewById(R.id.theme_name_label);
        themeIconImageView = (ImageView) view.findViewById(R.id.theme_icon);

        // The label stays blank and the icon stays hidden until loadTheme either shows the matched
        // theme or shows the default selection prompt.
        themeLabelTextView.setText("");
        themeIconImageView.setVisibility(View.INVISIBLE);

        // The whole row is clickable, not only the label or icon, and each tap opens the themes
        // screen through chooseTheme.
        View themeRow = view.findViewById(R.id.themes_row);
        themeRow.setClickable(true);
        themeRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View clickedView) {
                HomeStartLearningFragment.this.chooseTheme();
            }
        });

        // Get Started button
        startLearningButton = (Button) view.findViewById(R.id.start_learning_button);
        // The checks run in a fixed order: microphone permission, then network, then a selected
        // theme. A failed check ends the click with a dialog, a toast or silently, respectively.
        startLearningButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View clickedView) {

                // Do we have RECORD_AUDIO permissions? Required for this feature
                if (ContextCompat.checkSelfPermission(getContext(),
                                                      Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {

                    // Only the grant button starts the system permission request; choosing "no
                    // thanks" just closes the dialog, and the next press shows it again while
                    // permission is missing.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.microphone_required_title));
                    builder.setMessage(getString(R.string.microphone_required_body));
                    builder.setPositiveButton(getString(R.string.alert_btn_grant),
                                              new DialogInterface.OnClickListener() {
                                                  public void onClick(DialogInterface dialog, int id) {
                                                      ActivityCompat.requestPermissions(getActivity(),
                                                                                        new String[] { Manifest.permission.RECORD_AUDIO },
                                                                                        MIC_PERMISSION_REQUEST_CODE);
                                                  }
                                              });
                    builder.setNegativeButton(getString(R.string.alert_btn_nothanks),
                                              new DialogInterface.OnClickListener() {
                                                  public void onClick(DialogInterface dialog, int id) {
                                                      // Do nothing for now
                                                  }
                                              });

                    AlertDialog permissionDialog = builder.create();
                    permissionDialog.show();
                } else {

                    // Network access is needed
                    boolean networkAvailable = NetworkingUtils.isNetworkAvailable(getActivity());

                    // Without network no request is made, because both session creation and the
                    // placement test flow depend on the learning service.
                    if (!networkAvailable) {
                        Toast.makeText(getActivity(),
                                       getString(R.string.no_internet_toast),
                                       Toast.LENGTH_LONG).show();
                    } else {

                        // Don't do anything unless we have a theme selected
                        if (selectedTheme != null) {

                            // Logic on whether to start with a session now or send the user
                            // to the placement test nag
                            if (journeyIsOnPlacementTest) {

                                // The user is starting the next placement test session
                                Log.i(LOGGER_TAG,
                                      String.format("Starting session for L1=%s and L2=%s",
                                                    LearnPreferencesFactory.getSelectedL1(),
                                                    LearnPreferencesFactory.getSelectedL2()));

                                // While the journey is on a placement test, the next test session
                                // is created as Sequential rather than Timed, using the stored
                                // journey id and languages.
                                createJourneySession(LearnPreferencesFactory.getCurrentJourneyId(),
                                                     fragmentActivity,
                                                     view,
                                                     LearnPreferencesFactory.getSelectedL1(),
                                                     LearnPreferencesFactory.getSelectedL2(),
                                                     JourneySessionCreateRequest.JourneySessionType.Sequential);
                            } else {

                                // The nag appears only for a journey with no history outside
                                // placement tests whose placement test is not COMPLETE. For
                                // example, a new journey with NOT_STARTED status and no history
                                // opens the nag with isNewTest true, while a journey that already
                                // has other history starts a Timed session even if the test is
                                // unfinished.
                                if (!journeyHasNonPlacementTestHistory && journeyPlacementTestStatus != PlacementTestStatus.COMPLETE) {
                                    Intent placementTestNag = new Intent(view.getContext(), PlacementTestNagActivity.class);

                                    // Put information onto the intent which the nag activity will need when it
                                    // either creates a new journey session or switches the selected theme
                                    placementTestNag.putExtra("l1", LearnPreferencesFactory.getSelectedL1().getLanguageCode());
                                    // The languages are sent here as getLanguageCode() values,
                                    // whereas createJourneySession sends toString() values under
                                    // the same "l1"/"l2" keys.
                                    placementTestNag.putExtra("l2", LearnPreferencesFactory.getSelectedL2().getLanguageCode());
                                    placementTestNag.putExtra("JourneyId", LearnPreferencesFactory.getCurrentJourneyId());
                                    // isNewTest is true only for NOT_STARTED; any other status
                                    // that is not COMPLETE gives false.
                                    placementTestNag.putExtra("isNewTest", (journeyPlacementTestStatus == PlacementTestStatus.NOT_STARTED) ? true : false);
                                    // Durations travel as strings, for example a 15-minute
                                    // selection becomes "15".
                                    placementTestNag.putExtra("originallySelectedDuration", Integer.toString(getSelectedDuration()));
                                    placementTestNag.putExtra("originallySelectedThemeName", selectedTheme.getName());
                                    placementTestNag.putExtra("originallySelectedThemeLabel", selectedTheme.getLabel());

                                    // What the user currently has selected (can be different from selected because he/she browsed themes)
                                    placementTestNag.putExtra("currentDuration", Integer.toString(getSelectedDuration()));
                                    // At this point the "current" extras carry the same values as
                                    // the "original" ones, since both are taken from the spinner
                                    // and selectedTheme right now.
                                    placementTestNag.putExtra("currentThemeName", selectedTheme.getName());
                                    placementTestNag.putExtra("currentThemeLabel", selectedTheme.getLabel());

                                    fragmentActivity.startActivity(placementTestNag);
                                } else {

                                    // New session must be created
                                    createJourneySession(LearnPreferencesFactory.getCurrentJourneyId(),
                                                         fragmentActivity,
                                                         view,
                                                         LearnPreferencesFactory.getSelectedL1(),
                                                         LearnPreferencesFactory.getSelectedL2(),
                                                         JourneySessionCreateRequest.JourneySessionType.Timed);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onStart() {
        // The journey and theme reload runs on every start rather than only once, so coming back
        // from the themes or nag screen refreshes the selected theme, the flags and the start
        // button state.
        super.onStart();

        this.setLanguageLabel();

        this.loadJourney(LearnPreferencesFactory.getSelectedL1(),
                         LearnPreferencesFactory.getSelectedL2());
    }

// -----> Start Learning supporting methods
    private void setLanguageLabel() {
        LanguageCode titleL2 = LearnPreferencesFactory.getSelectedL2();

        // In screenshot mode the stored L2 is ignored: the title shows Spanish (US) when L1 is
        // English (US), and English (US) otherwise.
        if (SayHiLearnApplicationContext.isTakingScreenshots()) {
            titleL2 = (LearnPreferencesFactory.getSelectedL1() == LanguageCode.EnglishUnitedStates) ? LanguageCode.SpanishUnitedStates : LanguageCode.EnglishUnitedStates;
        }

        // Builds the title from a template with the learning language substituted in, using the
        // fragment's context.
        titleLabel.setText(StringUtils.getStringWithLanguageSubstitutions(com.renlevik.learn.R.string.home_session_details_title,
                                                                          titleL2,
                                                                          this.getContext()));
    }

    /**
     * Linear search over the adapter's durations for an exact match; a value not in the list
     * leaves the spinner selection unchanged. For example, 20 matches index 2 of {10, 15, 20}.
     */
    private void setSelectedDuration(int duration) {
        for (int i = 0; i < durationAdapter.getCount(); i++) {
            if (duration == durationAdapter.getDurations()[i]) {
                durationSpinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Maps the spinner position back to minutes through the adapter's array; for example, position
     * 1 gives 15.
     */
    private int getSelectedDuration() {
        int selectedPos = durationSpinner.getSelectedItemPosition();

        // Default to 20
        int selectedDuration = this.getDefaultDuration();

        // With no selection (INVALID_POSITION) the default of 20 minutes is returned instead of
        // indexing the array with -1.
        if (selectedPos != AdapterView.INVALID_POSITION) {
            selectedDuration = durationAdapter.getDurations()[selectedPos];
        }

        return selectedDuration;
    }

    /**
     * 20 is one of SessionDurationAdapter's durations, so applying this default in onViewCreated
     * finds a matching position.
     */
    private int getDefaultDuration() {
        return 20;
    }

    /**
     * Sends a session-create request carrying the spinner duration, the journey id and the session
     * type. On success it opens SessionPreviewActivity with the new session id, the languages and
     * the chosen settings; on failure it shows a service error notice.
     */
    private void createJourneySession(final String journeyId,
                                      final FragmentActivity fragmentActivity,
                                      final View view,
                                      final LanguageCode l1,
                                      final LanguageCode l2,
                                      JourneySessionCreateRequest.JourneySessionType sessionType) {

        final JourneySessionCreateRequest reqObj = new JourneySessionCreateRequest();
        // The duration is fixed in reqObj when the request is built, and the success callback
        // reads it back from reqObj, so a spinner change while the request is pending does not
        // change the extras.
        reqObj.setDuration(getSelectedDuration());
        reqObj.setJourneyId(journeyId);
        reqObj.setJourneySessionType(sessionType);
        LearningServiceRestClient.submitRequest(new JourneySessionCreateRestMessage(reqObj,
                                                                                    new LearningServiceRestResponseHandler<JourneySessionResponse>() {
                                                                                        @Override
                                                                                        public void onSuccess(JourneySessionResponse response) {
                                                                                            Log.d(LOGGER_TAG, "Created learning session: " + response.getSessionId());
                                                                                            Intent sessionPreview = new Intent(view.getContext(), SessionPreviewActivity.class);
                                                                                            sessionPreview.putExtra("SessionId", response.getSessionId());
                                                                                            sessionPreview.putExtra("JourneyId", journeyId);
                                                                                            sessionPreview.putExtra("l1", l1.toString());
                                                                                            sessionPreview.putExtra("l2", l2.toString());
                                                                                            // The placement-test flag and selectedTheme are read
                                                                                            // when the response arrives, not when the request
                                                                                            // was sent.
                                                                                            sessionPreview.putExtra("isPlacementTest", journeyIsOnPlacementTest);
                                                                                            sessionPreview.putExtra("originallySelectedDuration", Integer.toString(reqObj.getDuration()));
                                                                                            sessionPreview.putExtra("originallySelectedThemeName", selectedTheme.getName());
                                                                                            sessionPreview.putExtra("originallySelectedThemeLabel", selectedTheme.getLabel());
                                                                                            // Original and current extras get identical values
                                                                                            // here, just as when the nag screen is opened.
                                                                                            sessionPreview.putExtra("currentDuration", Integer.toString(reqObj.getDuration()));
                                                                                            sessionPreview.putExtra("currentThemeName", selectedTheme.getName());
                                                                                            sessionPreview.putExtra("currentThemeLabel", selectedTheme.getLabel());
                                                                                            fragmentActivity.startActivity(sessionPreview);
                                                                                        }

                                                                                        @Override
                                                                                        public void onError(int errorCode) {
                                                                                            Log.e(LOGGER_TAG, "Got an error (" + errorCode + ") while attempting to create journey session");
                                                                                            // The notice text comes from the activity passed in,
                                                                                            // not from the fragment.
                                                                                            ErrorNotice.showNotice(fragmentActivity.getString(R.string.service_error_submitting_create_session));
                                                                                        }
                                                                                    }));
    }

    private void chooseTheme() {
        // getView() is used, so this only works while the fragment's view exists; here it is
        // reached only from the theme row's click handler.
        Intent intent = new Intent(getView().getContext(), ThemesActivity.class);

        getActivity().startActivity(intent);

        // Themes screen slides in as a forward navigation
        NavigationAnimation.forwardSlideAnimation(getActivity());
    }

    /**
     * Shows the activity's spinner and requests the journey for the given languages with the
     * stored token. On success it hides the spinner, saves L2, the journey id and the theme label
     * to preferences, sets the three journey flags, and only then requests the themes, so the
     * themes load is chained after the journey load.
     */
    private void loadJourney(LanguageCode l1, LanguageCode l2) {
        // The cast requires the host activity to be a HomeActivity, since the spinner methods are
        // defined there.
        final HomeActivity homeActivity = (HomeActivity) getActivity();
        homeActivity.showSpinner();

        LearningJourneyRequest request = new LearningJourneyRequest().withL1(l1)
                                                                     .withL2(l2)
                                                                     .withTokenId(LearnPreferencesFactory.getTokenId());

        LearningServiceRestClient.submitRequest(new LearningJourneyRestRequest(request,
                                                                               new LearningServiceRestResponseHandler<LearningJourneyResponse>() {
                                                                                   @Override
                                                                                   public void onSuccess(LearningJourneyResponse response) {
                                                                                       // Success, set the learning journey id and the learning theme
                                                                                       homeActivity.hideSpinner();

                                                                                       // Save selected L2
                                                                                       LearnPreferencesFactory.setSelectedL2(response.getL2());

                                                                                       // The saved journey id is what the start button
                                                                                       // later sends when it creates a session or opens the
                                                                                       // nag.
                                                                                       LearnPreferencesFactory.setCurrentJourneyId(response.getLearningJourneyId());
                                                                                       // This saved label is cleared again by loadTheme if
                                                                                       // no enabled theme matches it.
                                                                                       LearnPreferencesFactory.setSelectedThemeLabel(response.getThemeLabel());
                                                                                       journeyHasNonPlacementTestHistory = response.getHasNonPlacementTestHistory();
                                                                                       journeyPlacementTestStatus = response.getPlacementTestStatus();
                                                                                       journeyIsOnPlacementTest = response.getIsOnPlacementTest();

                                                                                       // Load the themes and select the journey's theme
                                                                                       if (SayHiLearnApplicationContext.isTakingScreenshots()) {
                                                                                           // Screenshot mode always selects the "basics-1"
                                                                                           // theme instead of the journey's own theme label.
                                                                                           HomeStartLearningFragment.this.loadTheme(response.getL1(),
                                                                                                                                    response.getL2(),
                                                                                                                                    "basics-1");
                                                                                       } else {
                                                                                           HomeStartLearningFragment.this.loadTheme(response.getL1(),
                                                                                                                                    response.getL2(),
                                                                                                                                    response.getThemeLabel());
                                                                                       }
                                                                                   }

                                                                                   @Override
                                                                                   public void onError(int errorCode) {
                                                                                       homeActivity.hideSpinner();
                                                                                       Log.e(LOGGER_TAG, "Got an error (" + errorCode + ") while attempting to fetch learning journey");

                                                                                       // Display error
                                                                                       if (HomeStartLearningFragment.this.isAdded()) {
                                                                                           // isAdded() guards getString, because a fragment's
                                                                                           // getString cannot resolve resources once the
                                                                                           // fragment is detached; the detached case falls back
                                                                                           // to a fixed English message.
                                                                                           ErrorNotice.showNotice(HomeStartLearningFragment.this.getString(R.string.service_error_submitting_get_journey));
                                                                                       } else {
                                                                                           ErrorNotice.showNotice("Error loading session data.");
                                                                                       }
                                                                                   }
                                                                               }));

        Log.d(LOGGER_TAG, "Submitted learning journey create request");
    }

    /**
     * Requests the theme list for the language pair and selects the first enabled theme whose
     * label matches themeLabel. It updates the label, icon and start button to show either that
     * theme or the default selection prompt.
     */
    private void loadTheme(LanguageCode l1, LanguageCode l2, final String themeLabel) {
        ThemesRequest request = new ThemesRequest();
        request.setL1(l1);
        request.setL2(l2);

        LearningServiceRestClient.submitRequest(new ThemesRestRequest(request,
                                                                      new LearningServiceRestResponseHandler<ThemesResponse>() {

                                                                          @Override
                                                                          public void onSuccess(ThemesResponse response) {
                                                                              allThemes = response.getThemes();
                                                                              // Cleared before the search, so a reload whose label
                                                                              // no longer matches leaves no stale theme selected.
                                                                              selectedTheme = null;
                                                                              for (Theme t : allThemes) {
                                                                                  // Labels are compared case-insensitively and
                                                                                  // disabled themes are skipped; for example,
                                                                                  // "Basics-1" matches a theme labelled "basics-1"
                                                                                  // unless that theme is disabled.
                                                                                  if ((t.getLabel().equalsIgnoreCase(themeLabel)) && !t.isDisabled()) {
                                                                                      selectedTheme = t;
                                                                                      startLearningButton.setEnabled(true);
                                                                                      startLearningButton.setAlpha(1.0f);
                                                                                      themeLabelTextView.setText(selectedTheme.getName());
                                                                                      configureThemeIcon();
                                                                                      break;
                                                                                  }
                                                                              }

                                                                              if (selectedTheme == null) {   // no enabled theme matches the label, show the default selection prompt
                                                                                  // The prompt is read through the saved application
                                                                                  // context rather than the fragment.
                                                                                  themeLabelTextView.setText(context.getResources().getString(R.string.home_theme_selection_default));
                                                                                  themeIconImageView.setImageResource(R.drawable.ic_signout_warning);
                                                                                  themeIconImageView.setVisibility(View.VISIBLE);

                                                                                  // Disable the start learning button
                                                                                  startLearningButton.setEnabled(false);
                                                                                  // Dimmed to 0.4 opacity to show the disabled state;
                                                                                  // a later match restores 1.0.
                                                                                  startLearningButton.setAlpha(0.4f);

                                                                                  // Make sure to clear the selected theme label from shared prefs in this case
                                                                                  LearnPreferencesFactory.setSelectedThemeLabel(null);
                                                                              }
                                                                          }

                                                                          @Override
                                                                          public void onError(int errorCode) {
                                                                              // A failed themes load is only logged, so the label,
                                                                              // icon, button state and selectedTheme keep whatever
                                                                              // values they had before.
                                                                              Log.e(LOGGER_TAG, "Error getting themes: " + errorCode);
                                                                          }
                                                                      })
        );
    }

    /**
     * Requires selectedTheme to be non-null; it is called only right after loadTheme sets it.
     */
    private void configureThemeIcon() {
        String themeLabel = selectedTheme.getLabel();

        themeIconImageView.setImageResource(Theme.getResourceIdForTheme(themeLabel));

        themeIconImageView.setVisibility(View.VISIBLE);

        if (Theme.shouldFlipThemeIconForRTL(themeLabel)) {
            // The icon should be flipped, but only when the language direction is right to left
            themeIconImageView.setRotationY(this.context.getResources().getInteger(R.integer.locale_mirror_flip));
        } else {
            // The rotation is reset explicitly because the same ImageView is reused across loads,
            // so an icon flipped earlier would otherwise stay mirrored.
            themeIconImageView.setRotationY(0);
        }
    }
// <----- Start Learning supporting methods
}
