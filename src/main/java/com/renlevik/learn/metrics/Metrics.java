/*
 * Sends analytics and push setup to two backends, Flurry and Pinpoint, through static calls.
 * InitializeWithApplication must run first: it picks the Flurry key by app store, builds the
 * Pinpoint manager for the current service environment, then initializes Firebase and registers
 * its token. One static Pinpoint field is shared by every method, and a lifecycle helper turns
 * foreground and background moves into StartSession and StopSession. Events get common device and
 * account attributes before going to both backends.
 */
package com.renlevik.learn.metrics;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.pinpoint.PinpointConfiguration;
import com.amazonaws.mobileconnectors.pinpoint.PinpointManager;
import com.amazonaws.mobileconnectors.pinpoint.analytics.AnalyticsEvent;
import com.amazonaws.regions.Regions;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.renlevik.android.utils.StoreIdentifier;
import com.renlevik.learn.app.shared.LearnPreferencesFactory;
import com.renlevik.learn.service.LearningServiceRestClient;
import com.renlevik.learn.service.account.AuthenticationType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class Metrics implements FlurryAgentListener {

    private static final String LOGGER_TAG = "Metrics";

    /**
     * The PROD set is used only when the service environment is PROD; every other environment gets
     * the DEV set.
     */
    private static final String AMAZON_COGNITO_IDENTITY_POOL_ID_DEV = "YOUR_COGNITO_IDENTITY_POOL_ID_DEV";
    private static final String AMAZON_COGNITO_IDENTITY_POOL_ID_PROD = "YOUR_COGNITO_IDENTITY_POOL_ID_PROD";
    private static final String AMAZON_MOBILE_ANALYTICS_APP_ID_DEV = "YOUR_PINPOINT_APP_ID_DEV";
    private static final String AMAZON_MOBILE_ANALYTICS_APP_ID_PROD = "YOUR_PINPOINT_APP_ID_PROD";
    private static final Regions AMAZON_MOBILE_ANALYTICS_REGION_PROD = Regions.US_EAST_1;
    private static final Regions AMAZON_MOBILE_ANALYTICS_REGION_DEV = Regions.US_EAST_1;

    private static final String FLURRY_API_KEY_GOOGLE_PLAY = "YOUR_FLURRY_API_KEY_GOOGLE_PLAY";
    private static final String FLURRY_API_KEY_AMAZON_APP_STORE = "YOUR_FLURRY_API_KEY_AMAZON_APP_STORE";


    /**
     * Eager singleton; the instance matters only as the Flurry listener, since all other state is
     * static.
     */
    private static final Metrics ourInstance = new Metrics();
    /**
     * Holds the helper built during initialization; nothing in this class reads it back.
     */
    private static AbstractApplicationLifeCycleHelper applicationLifeCycleHelper;

    /**
     * Null until InitializeWithApplication builds it, and stays null if that build throws
     * AmazonClientException.
     */
    private static PinpointManager pinpoint;

    public static Metrics getInstance() {
        return ourInstance;
    }

    private Metrics() {}

    /**
     * Call this method from your Applications's onCreate. This will take care of everything needed to
     * start up Metrics, including listening for session state changes (e.g. when application enters
     * foreground or background).
     */
    public void InitializeWithApplication(final Application application) {

        // Each transition is turned into a Pinpoint session start or stop, each followed by an
        // event submit.
        applicationLifeCycleHelper = new AbstractApplicationLifeCycleHelper(application) {
            @Override
            protected void applicationEnteredForeground() {
                Metrics.StartSession();
            }

            @Override
            protected void applicationEnteredBackground() {
                Metrics.StopSession();
            }
        };

        Context context = application.getApplicationContext();

        Log.d(LOGGER_TAG, "Initializing Flurry");
        // StoreIdentifier's AMAZON_APP_STORE builds disable Flurry logging and register no
        // listener; all other builds enable logging and register this instance.
        if (StoreIdentifier.getAppStore(context) == StoreIdentifier.AppStore.AMAZON_APP_STORE) {
            Log.d(LOGGER_TAG, "Flurry Source: Amazon App Store");
            new FlurryAgent.Builder()
                    .withLogEnabled(false)
                    .build(context, FLURRY_API_KEY_AMAZON_APP_STORE);
        }
        else {
            Log.d(LOGGER_TAG, "Flurry Source: Google Play");
            new FlurryAgent.Builder()
                    .withLogEnabled(true)
                    .withListener(this)
                    .build(context, FLURRY_API_KEY_GOOGLE_PLAY);
        }

        Log.d(LOGGER_TAG, "Initializing Pinpoint");
        PinpointConfiguration config;
        try {
            if (LearningServiceRestClient.currentServiceEnvironment() == LearningServiceRestClient.ServiceEnvironment.PROD) {
                CognitoCachingCredentialsProvider provider = new CognitoCachingCredentialsProvider(context, AMAZON_COGNITO_IDENTITY_POOL_ID_PROD, AMAZON_MOBILE_ANALYTICS_REGION_PROD);
                config = new PinpointConfiguration(context, AMAZON_MOBILE_ANALYTICS_APP_ID_PROD, AMAZON_MOBILE_ANALYTICS_REGION_PROD, provider);
            }
            else {
                // Default to dev
                CognitoCachingCredentialsProvider provider = new CognitoCachingCredentialsProvider(context, AMAZON_COGNITO_IDENTITY_POOL_ID_DEV, AMAZON_MOBILE_ANALYTICS_REGION_DEV);
                config = new PinpointConfiguration(context, AMAZON_MOBILE_ANALYTICS_APP_ID_DEV, AMAZON_MOBILE_ANALYTICS_REGION_DEV, provider);
            }
            pinpoint = new PinpointManager(config);

            // Firebase starts only after the Pinpoint manager exists, so RegisterToken can pass
            // the token on; the token may still be null if Firebase has not issued one yet, and
            // later arrives through the token handlers.
            FirebaseApp.initializeApp(application);
            String firebaseToken = FirebaseInstanceId.getInstance().getToken();
            RegisterToken(firebaseToken);
        }
        catch (AmazonClientException ace) {
            Log.e(LOGGER_TAG, "Unable to initalize Pinpoint. " + ace.getMessage(), ace);
        }

        Log.d(LOGGER_TAG, "Metrics Initialized");
    }

    /**
     * Used by the Firebase handlers; without a Pinpoint manager the token is logged as lost and is
     * not kept for later.
     */
    static void RegisterToken(String token) {
        if (pinpoint != null) {
            Log.d(LOGGER_TAG, "Registering token");
            pinpoint.getNotificationClient().registerGCMDeviceToken(token);
        }
        else {
            Log.e(LOGGER_TAG, "Failed to registered token without Pinpoint");
        }
    }

    /**
     * Hands a received message's sender and data map to Pinpoint's notification client for
     * campaign handling.
     */
    static void CampaignPush(String from, Map<String, String> data) {
        if (pinpoint != null) {
            Log.d(LOGGER_TAG, "Handling push");
            pinpoint.getNotificationClient().handleFCMCampaignPush(from, data);
        }
        else {
            Log.e(LOGGER_TAG, "Failed to handle campaign push without Pinpoint");
        }
    }

    /**
     * Requires a successful initialization, since pinpoint is used without a null check; the id
     * goes to Flurry and to the current endpoint's user, then the endpoint profile is pushed.
     */
    public static void SetUserId(String userId) {
        FlurryAgent.setUserId(userId);

        pinpoint.getTargetingClient().currentEndpoint().getUser().setUserId(userId);
        pinpoint.getTargetingClient().updateEndpointProfile();
    }

    /**
     * One name/value pair becomes both a Flurry deviceAttribute event and a single-element
     * Pinpoint endpoint attribute.
     */
    public static void LogDeviceAttribute(String attrName, String attrValue) {
        Map<String, String> map = new HashMap<>();
        map.put(attrName, attrValue);
        FlurryAgent.logEvent("deviceAttribute", map);

        List<String> list = new ArrayList<>();
        list.add(attrValue);
        pinpoint.getTargetingClient().addAttribute(attrName, list);
        pinpoint.getTargetingClient().updateEndpointProfile();
    }

    /**
     * Passes a fresh mutable map because the two-argument overload writes the common attributes
     * into it.
     */
    public static void LogEvent(String eventName) {
        Map<String, String> params = new HashMap<>();
        LogEvent(eventName, params);
    }

    /**
     * Writes the common keys into the caller's map in place, so the map must be mutable and caller
     * keys with those names are overwritten.
     */
    public static void LogEvent(String eventName, Map<String, String> params) {

        // Replace colons with "-" and spaces with "_" in the event name
        eventName = eventName.replaceAll(":", "-").replaceAll(" ", "_");

        params.put("deviceIdent", LearnPreferencesFactory.getDeviceId());
        params.put("deviceLocaleIdentifier", Locale.getDefault().getLanguage());
        // Signed in only when the stored authentication type equals the SMS string; any other
        // type, or null, gives "no".
        boolean isSignedIn = Objects.equals(LearnPreferencesFactory.getAuthenticationType(), AuthenticationType.SMS.toString());
        params.put("isSignedIn", isSignedIn ? "yes" : "no");
        params.put("languageSelectedToLearn", LearnPreferencesFactory.getSelectedL2().toString());

        // Flurry gets the event even without Pinpoint; Pinpoint only records it, and it is sent on
        // the next SubmitEvents.
        FlurryAgent.logEvent(eventName, params);

        if (pinpoint != null) {
            AnalyticsEvent event = pinpoint.getAnalyticsClient().createEvent(eventName);
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    // Only colons are replaced in attribute keys; the common keys contain none.
                    event.addAttribute(key.replaceAll(":", "-"), value);
                }
            }
            pinpoint.getAnalyticsClient().recordEvent(event);
        }
    }

    /**
     * Runs on foreground; the submit right after starting sends events already queued.
     */
    public static void StartSession() {
        pinpoint.getSessionClient().startSession();
        SubmitEvents();
    }

    /**
     * Runs on background; submitting after the stop sends what was recorded during the session.
     */
    public static void StopSession() {
        pinpoint.getSessionClient().stopSession();
        SubmitEvents();
    }

    public static void SubmitEvents() {
        pinpoint.getAnalyticsClient().submitEvents();
    }

    /**
     * Null when Pinpoint was never built.
     */
    public static String getPinpointEndpointId() {
        return pinpoint != null ? pinpoint.getTargetingClient().currentEndpoint().getEndpointId() : null;
    }

    /**
     * Null without Pinpoint; otherwise whatever token the notification client holds.
     */
    public static String getPinpointDeviceToken() {
        return pinpoint != null ? pinpoint.getNotificationClient().getDeviceToken() : null;
    }

    /**
     * Reached only for builds that registered this listener, and only logs.
     */
    @Override
    public void onSessionStarted() {
        Log.d(LOGGER_TAG, "Flurry Session Started");
    }

    public static String BooleanString(boolean b) {
        return b ? "true" : "false";
    }

    /**
     * Gives the four-letter text "null" for a null input, so the result is never null.
     */
    public static String StringOrNull(String str) {
        return str == null ? "null" : str;
    }
}
