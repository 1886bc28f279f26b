/*
 * Sets up the home screen and starts the app's background service calls. On create it may check
 * whether an unauthenticated device is recognized when launched from the splash screen and then
 * show a sign-in nag. It inflates signed-in or not-signed-in content based on the stored
 * authentication type, wires the toolbar and side drawer, and requests microphone permission. It
 * also initializes shared factories and certificate pinning, then sends a client version check and
 * a language list request, both carrying the version of any cached language catalog. Drawer
 * navigation is deferred: selecting an item records its id and closes the drawer, and the close
 * listener then performs the navigation. Microphone permission state is pushed into
 * ASRRequestFactory in onCreate and again after each permission result.
 */
package com.renlevik.learn.app.home;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;

import com.datatheorem.android.trustkit.TrustKit;
import com.renlevik.android.adapters.LanguageSelectorAdapter;
import com.renlevik.android.broadcast.BroadcastFactory;
import com.renlevik.android.crashreporting.SayHiCrash;
import com.renlevik.android.dataobjects.ClientVersionCheckRequest;
import com.renlevik.android.dataobjects.ClientVersionCheckResponse;
import com.renlevik.android.dataobjects.LanguageListResponse;
import com.renlevik.android.networking.APIResponse;
import com.renlevik.android.networking.APIResponseCallback;
import com.renlevik.android.networking.ASRRequestFactory;
import com.renlevik.android.networking.ClientDeviceData;
import com.renlevik.android.networking.HttpServiceClient;
import com.renlevik.android.sayhitranslate.SayHiPreferencesFactory;
import com.renlevik.android.utils.StoreIdentifier;
import com.renlevik.android.utils.StringUtils;
import com.renlevik.learn.R;
import com.renlevik.learn.app.AboutActivity;
import com.renlevik.learn.app.HelpActivity;
import com.renlevik.learn.app.ProfileActivity;
import com.renlevik.learn.app.SayHiLearnApplicationContext;
import com.renlevik.learn.app.account.PhraseBookActivity;
import com.renlevik.learn.app.account.SignInNagActivity;
import com.renlevik.learn.app.shared.ErrorNotice;
import com.renlevik.learn.app.shared.LearnBaseActivity;
import com.renlevik.learn.app.shared.LearnPreferencesFactory;
import com.renlevik.learn.app.shared.NavigationAnimation;
import com.renlevik.learn.metrics.Metrics;
import com.renlevik.learn.service.LearningServiceRestClient;
import com.renlevik.learn.service.LearningServiceRestResponseHandler;
import com.renlevik.learn.service.account.AuthenticationType;
import com.renlevik.learn.service.account.IsRecognizedDeviceResponse;
import com.renlevik.learn.service.account.IsRecognizedDeviceRestRequest;

import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

public class HomeActivity extends LearnBaseActivity
        implements NavigationView.OnNavigationItemSelectedListener
{
    private static final String LOGGER_TAG = "HomeActivity";

    /**
     * Matched in onRequestPermissionsResult to recognise the answer to the microphone request.
     */
    private static final int MIC_PERMISSION_REQUEST_CODE = 23;
    /**
     * Static, so it outlives recreated instances of this activity and TrustKit is initialized only
     * once per process.
     */
    private static boolean trustKitInitialized = false;
    /**
     * Pending drawer selection: set in onNavigationItemSelected and cleared in onDrawerClosed, so
     * a drawer closed without a new selection navigates nowhere.
     */
    private boolean newCloseDrawerItemSelected = false;
    private int closeDrawerItemId;
    /**
     * Guarded against null in showSpinner and hideSpinner in case the layout lacks the overlay.
     */
    private LinearLayout spinnerOverlay;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Metrics.LogEvent("HomeActivity.onCreate");
        Metrics.LogDeviceAttribute("localeISO3Language", Metrics.StringOrNull(Locale.getDefault().getISO3Language()).toLowerCase());

        setContentView(R.layout.activity_home);

        spinnerOverlay = findViewById(R.id.home_spinner_overlay);

        String deviceId = LearnPreferencesFactory.getDeviceId();

        Intent intent = getIntent();
        // All three must hold: the splash extra is true, the stored auth type equals the NO_AUTH
        // string, and screenshot mode is off.
        if (intent.getBooleanExtra("launchedFromSplash", false) && Objects.equals(LearnPreferencesFactory.getAuthenticationType(), AuthenticationType.NO_AUTH.toString()) && !SayHiLearnApplicationContext.isTakingScreenshots()) {
            // Captured because inside the anonymous handler `this` refers to the handler, not the
            // activity.
            final HomeActivity context = this;
            LearningServiceRestClient.submitRequest(new IsRecognizedDeviceRestRequest(deviceId, new LearningServiceRestResponseHandler<IsRecognizedDeviceResponse>() {

                @Override
                public void onSuccess(IsRecognizedDeviceResponse response) {

                    // Only IS_RECOGNIZED_DEVICE leads to the nag; any other response code is
                    // ignored.
                    switch (response.getResponseCode()) {
                        case IS_RECOGNIZED_DEVICE:
                            Log.d(LOGGER_TAG, "Successfully recognized device");
                            Intent intent = new Intent(context, SignInNagActivity.class);
                            intent.putExtra("isRecognizedDeviceNag", true);
                            startActivity(intent);
                            NavigationAnimation.slideUpFadeBackAnimation(context);
                            break;
                    }
                }

                @Override
                public void onError(int errorCode) {
                    Log.e(LOGGER_TAG, "Got an error (" + errorCode + ") while attempting to submit recognized device request");
                    String message = getString(R.string.service_error_submitting_get_recognized_device);
                    ErrorNotice.showNotice(message);
                }

            }));
        }

        ViewStub stub = findViewById(R.id.layout_stub);
        // Same test as isUserSignedIn: SMS authentication or screenshot mode gets the signed-in
        // content.
        if (Objects.equals(LearnPreferencesFactory.getAuthenticationType(), AuthenticationType.SMS.toString()) || SayHiLearnApplicationContext.isTakingScreenshots()) {
            stub.setLayoutResource(R.layout.content_home_signed_in);
        } else {
            stub.setLayoutResource(R.layout.content_home_not_signed_in);
        }
        // The layout resource must be set before inflate(), and a ViewStub can be inflated only
        // once.
        stub.inflate();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Shows the navigation icon, whose clicks reach onOptionsItemSelected as android.R.id.home
        // and open the drawer.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        NavigationView navigationView = findViewById(R.id.sidemenu);
        navigationView.setNavigationItemSelectedListener(this);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.sidemenu_action_open_drawer, R.string.sidemenu_action_close_drawer);
        drawer.addDrawerListener(toggle);
        // Two listeners: the toggle animates the toolbar icon, and the second performs deferred
        // navigation once the drawer has closed.
        drawer.addDrawerListener(getCloseDrawerListenerForNavigation(this));
        // Called after the listener is attached so the toolbar icon matches the drawer's current
        // open or closed state.
        toggle.syncState();

        //Check and request permissions
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Log.i(LOGGER_TAG, "Asking for Mic Permissions");
            // The answer arrives later in onRequestPermissionsResult, so the check below still
            // sees the permission as denied until the user responds.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO},
                    MIC_PERMISSION_REQUEST_CODE);
        }
        else {
            Log.i(LOGGER_TAG, "Have Mic Permissions");
        }

        //initialize Preferences Factory
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SayHiPreferencesFactory.initializeWithSharedPreferences(sharedPreferences);

        // Initialize BroadcastFactory
        BroadcastFactory.initializeWithContext(this);

        //set Mic selection
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
            ASRRequestFactory.setMicPermission(true);
        else
            ASRRequestFactory.setMicPermission(false);

        // Initialize TrustKit certificate pinning once per process
        if (!trustKitInitialized) {
            TrustKit.initializeWithNetworkSecurityConfiguration(this);
            trustKitInitialized = true;
        }

        // load saved language catalog
        boolean langCatalogSaved = LanguageSelectorAdapter.loadLanguageCatalogFromFile( getApplicationContext());
        String version = null; // client sends language version if we have saved languages
        if (langCatalogSaved) {
            version = LanguageSelectorAdapter.getLanguageListResponseObj().getVersion();
        }

        // Sent with the same cached catalog version as the language list request below.
        sendClientVersionRequest(version);

        HttpServiceClient.loadLanguages(version, new APIResponseCallback<LanguageListResponse>() {
            @Override
            public void handleResponse(APIResponse<LanguageListResponse> apiResponse) {
                if (apiResponse.isOk()) {
                    // The response object is passed on to handleLanguageListResponse, which
                    // decides whether it holds a new catalog; non-OK responses are only logged.
                    handleLanguageListResponse(apiResponse.getRepsonseObject());
                } else {
                    Log.e(LOGGER_TAG, String.format("Error getting language list. %d:%s", apiResponse.getResponseCode(), apiResponse.getResponseMessage()));
                }
            }
        });

        // An auto-mirrored icon is flipped horizontally in right-to-left layouts.
        navigationView.getMenu().findItem(R.id.action_phrasebook).getIcon().setAutoMirrored(true);
    }

    public void showSpinner() {
        if (spinnerOverlay != null)
            spinnerOverlay.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE hides the overlay but keeps its space in the layout.
     */
    public void hideSpinner() {
        if (spinnerOverlay != null)
            spinnerOverlay.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Shows a no-network message when the device is offline; otherwise nothing else happens
        // here.
        if (!isNetworkAvailable()) {
            showNoNetworkMessge();
            return;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's navigation icon opens the drawer from the start edge, and the item is
        // still passed to the superclass.
        if(id == android.R.id.home) {
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            drawer.openDrawer(Gravity.START);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Offline: the drawer stays open and nothing is recorded for navigation; returning true
        // marks the item as selected.
        if (!isNetworkAvailable()) {
            showNoNetworkMessge();
            return true;
        }
        
        newCloseDrawerItemSelected = true;
        closeDrawerItemId = item.getItemId();
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Navigation itself happens in the DrawerListener's onDrawerClosed, after the drawer has
        // finished closing.
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    private DrawerLayout.DrawerListener getCloseDrawerListenerForNavigation(final Context context) {

        return new DrawerLayout.DrawerListener() {
            @Override public void onDrawerSlide(View drawerView, float slideOffset) {}
            @Override public void onDrawerOpened(View drawerView) {}
            @Override public void onDrawerClosed(View drawerView) {
                navigateToSelectedDrawerItem(context);
                // Reset after navigating so a later close with no new selection does nothing.
                newCloseDrawerItemSelected = false;
            }
            @Override public void onDrawerStateChanged(int newState) {}
        };
    }

    private void navigateToSelectedDrawerItem(Context context) {
        if (!newCloseDrawerItemSelected) {
            return;
        }

        switch(closeDrawerItemId) {
            case R.id.action_phrasebook:
                Metrics.LogEvent("Menu.PhraseBook");
                // Signed-in users open the phrase book; others get the sign-in nag with
                // isRecognizedDeviceNag false, unlike the nag launched from onCreate.
                if (isUserSignedIn()) {
                    startActivity(new Intent(this, PhraseBookActivity.class));
                    NavigationAnimation.slideUpFadeBackAnimation(this);
                } else {
                    startActivity(new Intent(this, SignInNagActivity.class).putExtra("isRecognizedDeviceNag", false));
                    NavigationAnimation.slideUpFadeBackAnimation(this);
                }
                break;

            case R.id.action_sayhi_translate:
                Metrics.LogEvent("Menu.Translate");
                // Opens the other app through its own URI when something can handle it, otherwise
                // its store page.
                if (canViewIntentURI(R.string.sayhi_translate_open_app_uri)) {
                    Metrics.LogEvent("Menu.Translate.OpenApp");
                    viewIntentURI(R.string.sayhi_translate_open_app_uri);
                } else {
                    Metrics.LogEvent("Menu.Translate.OpenStore");
                    viewIntentURI(R.string.sayhi_translate_appstore_url);
                }
                break;

            case R.id.action_profile:
                Metrics.LogEvent("Menu.Profile");
                startActivity(new Intent(context, ProfileActivity.class));
                overridePendingTransition(R.anim.slide_up, R.anim.fade_back);
                break;

            case R.id.action_website:
                Metrics.LogEvent("Menu.WWW");
                viewIntentURI(R.string.sayhi_url);
                break;

            case R.id.action_facebook:
                Metrics.LogEvent("Menu.Facebook");
                viewIntentURI(R.string.sayhi_facebook_url);
                break;

            case R.id.action_twitter:
                Metrics.LogEvent("Menu.Twitter");
                viewIntentURI(R.string.sayhi_twitter_url);
                break;

            case R.id.action_feedback:
                Metrics.LogEvent("Menu.Feedback");
                // The survey link is built by HomeHelpFeedbackFragment from the base survey URL
                // resource.
                viewIntentURI(HomeHelpFeedbackFragment.getFeedbackSurveyUrl(getString(R.string.sayhi_survey_url)));
                break;

            case R.id.action_settings:
                Metrics.LogEvent("Menu.Settings");
                break;

            case R.id.action_help:
                Metrics.LogEvent("Menu.Help");
                startActivity(new Intent(context, HelpActivity.class));
                overridePendingTransition(R.anim.slide_up, android.R.anim.fade_out);
                break;

            case R.id.action_about:
                Metrics.LogEvent("Menu.About");
                startActivity(new Intent(context, AboutActivity.class));
                overridePendingTransition(R.anim.slide_up, android.R.anim.fade_out);
                break;

            case R.id.action_rate:
                Metrics.LogEvent("Menu.Rate App");
                String url = getAppStoreUrl();
                if (url != null) {
                    viewIntentURI(url);
                }
                break;

            case R.id.action_share:
                Metrics.LogEvent("Menu.Share App");
                // Any exception from building or starting the chooser is logged instead of ending
                // the activity.
                try {
                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                            this.getString(R.string.app_name));
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                            this.getString(R.string.share_app_content_string));

                    startActivity(Intent.createChooser(sharingIntent, null));
                } catch (Exception e) {
                    Log.e(LOGGER_TAG, "Error sharing app info", e);
                }
                break;
        }
    }

    /**
     * Every store value returns the same rating URL; only an unrecognized installer is logged as
     * an error first.
     */
    public String getAppStoreUrl() {
        switch (StoreIdentifier.getAppStore(getApplicationContext())) {
            case GOOGLE_PLAY:
                break;
            default:
                Log.e(LOGGER_TAG, "Undefined app store installer package, using google play app store url");
                break;
        }
        return getString(R.string.sayhi_rate_google_appstore_url);
    }

    private void sendClientVersionRequest(String languageVersion) {

        // The whole request is built inside a try, so any exception is sent to the crash reporter
        // and onCreate carries on.
        try {
            ClientVersionCheckRequest request = new ClientVersionCheckRequest();
            request.setLanguageVersion(languageVersion);
            request.setAppName("SayHi Android");
            request.setOs("Android");
            request.setModel(Build.MODEL);
            // Combines the release name and API level into one string, e.g. "13 (API 33)".
            request.setOsVersion(String.format("%s (API %s)", Build.VERSION.RELEASE, Build.VERSION.SDK_INT));

            // The endpoint id is set only when it is not empty.
            if (StringUtils.isNotEmpty(Metrics.getPinpointEndpointId())) {
                request.setPinpointEndpointId(Metrics.getPinpointEndpointId());
            }

            try {
                // If the package lookup fails, the app version stays unset but the request is
                // still sent.
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String packageVersionName = pInfo.versionName;
                request.setAppVersion(pInfo.versionName);
            } catch (PackageManager.NameNotFoundException nfe) {
                Log.e(LOGGER_TAG, "Error looking up app version from PM", nfe);
            }

            String deviceId = LearnPreferencesFactory.getDeviceId();
            request.setDeviceId(deviceId);
            // Also stored in the static ClientDeviceData.DEVICE_ID for other callers.
            ClientDeviceData.DEVICE_ID = deviceId;

            HttpServiceClient.checkVersion(request, new APIResponseCallback<ClientVersionCheckResponse>() {
                @Override
                public void handleResponse(APIResponse<ClientVersionCheckResponse> apiResponse) {
                    // Non-OK responses are ignored here.
                    if (apiResponse.isOk()) {
                        // Capture any known message from the service
                        LanguageSelectorAdapter.setClientVersionData(apiResponse.getRepsonseObject());
                    }
                }
            });
        } catch (Exception e) {
            SayHiCrash.logcat(Log.ERROR, LOGGER_TAG, "Error sending client version request");
            SayHiCrash.report(e);
        }
    }

    /**
     * If the response carries language data, the catalog is stored, saved to file and timestamped;
     * otherwise the reason is recorded as "Language version matches". The metric's success flag is
     * "true" in both cases, and "reason" is added only when nothing new arrived.
     */
    private void handleLanguageListResponse(LanguageListResponse data) {

        HashMap<String, String> langStoreMetricProperties = new HashMap<>();
        langStoreMetricProperties.put("success", "true");

        if (data.getHasLanguageData()) {
            LanguageSelectorAdapter.setLanguagesData(data);
            LanguageSelectorAdapter.saveLanguageCatalogToFile(this);
            LanguageSelectorAdapter.setLastCatalogUpdateTimestamp(System.currentTimeMillis());
            Log.i(LOGGER_TAG, "Got Languages");
        } else {
            langStoreMetricProperties.put("reason", "Language version matches");
            Log.i(LOGGER_TAG, "Have Languages");
        }

        Metrics.LogEvent("Language Manager.StoreLanguageData", langStoreMetricProperties);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        if(requestCode == MIC_PERMISSION_REQUEST_CODE ) {
            // A result is logged only when exactly one entry comes back; Android can return empty
            // arrays when the request is interrupted, and then no event is logged.
            if(grantResults.length == 1)
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    Metrics.LogEvent("Home.Mic Permission.Granted");
                else if(grantResults[0] == PackageManager.PERMISSION_DENIED)
                    Metrics.LogEvent("Home.Mic Permission.Denied");
        }
        Log.d(LOGGER_TAG, "requestPermissionsResult, total permissions requested: "+grantResults.length);
        // Runs for any request code and re-reads the real permission state rather than relying on
        // grantResults.
        ASRRequestFactory.setMicPermission(ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Screenshot mode counts as signed in, matching the layout choice in onCreate.
     */
    private boolean isUserSignedIn() {
        return (Objects.equals(LearnPreferencesFactory.getAuthenticationType(), AuthenticationType.SMS.toString()) || SayHiLearnApplicationContext.isTakingScreenshots());
    }
}
