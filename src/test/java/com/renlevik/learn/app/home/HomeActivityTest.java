/*
 * Tests the home screen and its side drawer. home() gets through the splash to home; pick() opens
 * the drawer from the toolbar, runs one menu item and returns whatever the app started; frames()
 * advances the clock so the drawer's slide completes. The tests cover the anonymous and signed-in
 * cards, the microphone permission request and its result, and the sign-in nag on a device that
 * signed in before. They also cover where each drawer item leads with a browser, and then the
 * translate app, installed, and the no-internet dialog that shows instead when offline.
 */
package com.renlevik.learn.app.home;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renlevik.android.networking.ASRRequestFactory;
import com.renlevik.learn.R;
import com.renlevik.learn.app.AboutActivity;
import com.renlevik.learn.app.HelpActivity;
import com.renlevik.learn.app.ProfileActivity;
import com.renlevik.learn.app.account.PhraseBookActivity;
import com.renlevik.learn.app.account.SignInNagActivity;
import com.renlevik.learn.app.account.SignInSMSActivity;
import com.renlevik.learn.app.shared.LearnPreferencesFactory;
import com.renlevik.learn.app.startup.SplashActivity;
import com.renlevik.learn.service.LearningServiceRestClient;
import com.renlevik.learn.service.account.AuthenticateSMSResponse;
import com.renlevik.learn.service.account.AuthenticateSMSRestRequest;
import com.renlevik.learn.service.account.AuthenticationType;
import com.renlevik.learn.service.account.ClientType;
import com.renlevik.learn.service.account.Device;
import com.renlevik.learn.service.account.LoginSMSResponse;
import com.renlevik.learn.service.account.LoginSMSRestRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;

import stubs.launcher.Host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.backend();
        Host.deviceSettings();
    }

    /** Starts the app, onboarding done, up to the home screen. */
    private HomeActivity home() {
        // The mask is set before the splash runs; with it, the splash must start HomeActivity,
        // which assertOpens checks.
        LearnPreferencesFactory.setOnboardingStateMask(3);
        Host.show(new Intent(app, SplashActivity.class));
        final Intent[] next = {null};
        // Polls for the first started intent; assertOpens fails if it is another screen, and
        // throws if none came and next[0] is still null.
        Host.runUntil(() -> (next[0] = Host.nextStarted()) != null, 10000);
        assertOpens(HomeActivity.class, next[0]);
        return Host.show(next[0]);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the drawer with the toolbar's button, picks the item and lets the drawer close; what the app started. */
    private static Intent pick(HomeActivity home, int itemId) {
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        // Clicks every ImageButton the toolbar holds, which is how its navigation button, and so
        // the drawer, is reached.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
        frames(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        ((NavigationView) home.findViewById(R.id.sidemenu)).getMenu().performIdentifierAction(itemId, 0);
        frames(drawer);
        // Null when the item started nothing, as for settings or when offline.
        return Host.nextStarted();
    }

    /** The drawer slides as it is drawn, frame by frame. */
    private static void frames(DrawerLayout drawer) {
        // Sixty steps of 16 ms, about 960 ms, each followed by computeScroll, since no drawing
        // pass drives the drawer's scroller here; the last 100 ms lets callbacks queued after the
        // slide run.
        for (int i = 0; i < 60; i++) {
            Host.advance(16);
            drawer.computeScroll();
        }
        Host.advance(100);
    }

    private static void assertOpens(Class<?> screen, Intent started) {
        assertEquals(screen.getName(), started.getComponent().getClassName());
    }

    private static void assertViews(String url, Intent started) {
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(url, started.getDataString());
    }

    @Test
    public void anonymousHomeShowsItsCardsAndAsksForTheMicrophone() {
        // Denied beforehand, so home must ask for the microphone when it starts.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        HomeActivity home = home();
        assertEquals(app.getString(R.string.home_welcome_not_signed_in_subheading), text(home, R.id.home_welcome_subheading));
        // Each of the four cards is a fragment that must have reached the resumed state.
        for (int id : new int[] {R.id.home_start_learning_fragment, R.id.home_progress_fragment, R.id.home_sign_in_fragment, R.id.home_help_feedback_fragment})
            assertTrue(home.getSupportFragmentManager().findFragmentById(id).isResumed());
        assertNull(home.findViewById(R.id.phrasebook_button));

        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(23, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        // Robolectric records the permission request as a started intent with
        // ACTION_REQUEST_PERMISSIONS, which is the next started intent here.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, Host.nextStarted().getAction());
        assertFalse(ASRRequestFactory.getMicPermission());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The result is delivered by hand with the same request code; after it, ASRRequestFactory
        // reports the microphone permission as granted.
        home.onRequestPermissionsResult(23, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(ASRRequestFactory.getMicPermission());

        home.findViewById(R.id.sign_in_button).performClick();
        assertOpens(SignInSMSActivity.class, Host.nextStarted());
        home.findViewById(R.id.home_help_button).performClick();
        assertOpens(HelpActivity.class, Host.nextStarted());
    }

    @Test
    public void signedInHomeShowsThePhrasebookCardInsteadOfSignIn() {
        // home() gets past the splash first; the signed-in home is a fresh HomeActivity shown
        // after the authentication type is set to SMS.
        home();
        LearnPreferencesFactory.setAuthenticationType(AuthenticationType.SMS.toString());
        HomeActivity home = Host.show(new Intent(app, HomeActivity.class));
        assertEquals(app.getString(R.string.home_welcome_signed_in_subheading), text(home, R.id.home_welcome_subheading));
        assertNull(home.findViewById(R.id.sign_in_button));
        home.findViewById(R.id.phrasebook_button).performClick();
        assertOpens(PhraseBookActivity.class, Host.nextStarted());
    }

    @Test
    public void aStartFromTheSplashOnARecognizedDeviceShowsTheSignInNag() {
        home();
        // This device signed in by SMS before, then went back to an anonymous account.
        Device device = new Device().withClientType(ClientType.CLIENT_ANDROID_SAYHI_LEARN).withDeviceId(LearnPreferencesFactory.getDeviceId());
        // Signs this device in by SMS straight through the REST client, with the app's own device
        // id, without going through the screens.
        LoginSMSResponse login = LearningServiceRestClient.submitSyncRequest(new LoginSMSRestRequest(device, "+12015550177", null, null));
        AuthenticateSMSResponse auth = LearningServiceRestClient.submitSyncRequest(
                new AuthenticateSMSRestRequest(device, Host.backend().lastSmsCode(), login.getAuthenticationId(), null));
        // The code last recorded authenticates, so this device now counts as one that has signed
        // in.
        assertEquals(AuthenticateSMSResponse.AuthenticateSMSResponseCode.SUCCESS, auth.getResponseCode());

        // A second splash launch on the same device, waited up to 3000 ms, must land on the nag;
        // describe() supplies the failure message.
        Activity nag = Host.launch(SplashActivity.class, 3000);
        assertTrue(Host.describe(nag), nag instanceof SignInNagActivity);
        assertEquals(app.getString(R.string.sign_in_nag_recognized_device_title), text(nag, R.id.sign_in_nag_title));
    }

    @Test
    public void everyDrawerItemOpensWhatItNames() {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        // Registers an activity for https VIEW intents so the link items have something to open.
        packages.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("https");
        packages.addIntentFilterForActivity(browser, web);
        HomeActivity home = home();

        Intent nag = pick(home, R.id.action_phrasebook);
        assertOpens(SignInNagActivity.class, nag);
        // The default is true, so this check proves the extra is present and false: the anonymous
        // phrasebook item opens the first-session nag.
        assertFalse(nag.getBooleanExtra("isRecognizedDeviceNag", true));
        assertOpens(ProfileActivity.class, pick(home, R.id.action_profile));
        assertNull(pick(home, R.id.action_settings));
        assertViews(app.getString(R.string.sayhi_translate_appstore_url), pick(home, R.id.action_sayhi_translate));
        assertOpens(HelpActivity.class, pick(home, R.id.action_help));
        // The feedback link carries a client_version query parameter appended to the survey URL.
        assertViews(app.getString(R.string.sayhi_survey_url) + "?client_version=85", pick(home, R.id.action_feedback));
        assertOpens(AboutActivity.class, pick(home, R.id.action_about));
        assertViews(app.getString(R.string.sayhi_url), pick(home, R.id.action_website));
        assertViews(app.getString(R.string.sayhi_facebook_url), pick(home, R.id.action_facebook));
        assertViews(app.getString(R.string.sayhi_twitter_url), pick(home, R.id.action_twitter));
        assertViews(app.getString(R.string.sayhi_rate_google_appstore_url), pick(home, R.id.action_rate));
        // Sharing opens a chooser wrapped around an ACTION_SEND intent that carries the share
        // text.
        Intent chooser = pick(home, R.id.action_share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.share_app_content_string), share.getStringExtra(Intent.EXTRA_TEXT));

        // with the translate app installed, the drawer opens it; signed in, the phrasebook opens
        ComponentName translate = new ComponentName("com.renlevik.translate", "com.renlevik.translate.Main");
        // Once an activity handles the translate app's custom scheme, the translate item opens the
        // app URI instead of the store link.
        packages.addActivityIfNotPresent(translate);
        IntentFilter open = new IntentFilter(Intent.ACTION_VIEW);
        open.addDataScheme("renlevik-translate");
        packages.addIntentFilterForActivity(translate, open);
        assertViews(app.getString(R.string.sayhi_translate_open_app_uri), pick(home, R.id.action_sayhi_translate));
        // The authentication type is read when the item is picked, so with SMS set the same
        // phrasebook item now opens the phrasebook.
        LearnPreferencesFactory.setAuthenticationType(AuthenticationType.SMS.toString());
        assertOpens(PhraseBookActivity.class, pick(home, R.id.action_phrasebook));
    }

    @Test
    public void offlineTheDrawerShowsItsDialogAndOpensNothing() {
        HomeActivity home = home();
        // Reports a disconnected Wi-Fi network as the active one, so the app sees no connection.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

        // Offline, help starts nothing; instead the no-internet dialog shows and the drawer stays
        // open.
        assertNull(pick(home, R.id.action_help));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.no_internet_dialog_body), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(((DrawerLayout) home.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
    }
}
