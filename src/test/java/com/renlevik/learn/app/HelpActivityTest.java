/*
 * Tests the help screen's E-mail support button, reaching HelpActivity as a user does: through the
 * help button on HomeActivity after a splash launch. emailSupport clicks the button and unwraps
 * the ACTION_SEND intent from the chooser it starts. Without opt-in no attachment is added. With
 * screenshot mode on and the data opt-in checked, a JSON file shared through the FileProvider must
 * hold the user id, the selected L2 and debug flags. A second send must leave only its own file in
 * the support folder.
 */
package com.renlevik.learn.app;

import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;

import com.renlevik.learn.R;
import com.renlevik.learn.app.home.HomeActivity;
import com.renlevik.learn.app.shared.LearnPreferencesFactory;
import com.renlevik.learn.app.startup.SplashActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import stubs.launcher.Host;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    /**
     * Set in setUp, so each test starts from a freshly shown help screen.
     */
    private HelpActivity help;

    @Before
    public void setUp() {
        Host.backend();
        Host.deviceSettings();
        Host.launch(SplashActivity.class, 500);
        HomeActivity home = Host.show(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        home.findViewById(R.id.home_help_button).performClick();
        // The help button starts HelpActivity, and the intent it started is the one shown here.
        help = Host.show(next(HelpActivity.class.getName()));
    }

    @After
    public void tearDown() {
        // Screenshot mode is switched through a static setter, so it is turned off again to keep
        // it from carrying into other tests.
        SayHiLearnApplicationContext.setIsTakingScreenshots(false);
    }

    private static Intent next(String className) {
        // A one-element array lets the lambda store the intent it matched, since a lambda can
        // capture only effectively final locals.
        Intent[] next = {null};
        // Polls started intents for up to 5000 ms until one matches className. Explicit intents
        // are compared by component class name, implicit ones such as the chooser by action, and
        // intents that do not match are skipped.
        assertTrue(Host.runUntil(() -> (next[0] = Host.nextStarted()) != null
                && className.equals(next[0].getComponent() == null ? next[0].getAction() : next[0].getComponent().getClassName()), 5000));
        return next[0];
    }

    /** The send intent inside the chooser that E-mail support opens. */
    private Intent emailSupport() {
        help.findViewById(R.id.emailButton).performClick();
        // The chooser wraps the real send intent in EXTRA_INTENT, so that is the intent inspected.
        Intent send = next(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertArrayEquals(new String[]{"support@app-vendor.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        return send;
    }

    @Test
    public void emailSupportAttachesTheDiagnosticsFileOnlyWithOptIn() throws Exception {
        assertNull(emailSupport().getParcelableExtra(Intent.EXTRA_STREAM));

        // Screenshot mode as SplashActivity turns it on from its "Screenshots" extra.
        SayHiLearnApplicationContext.setIsTakingScreenshots(true);
        ((CheckBox) help.findViewById(R.id.supportDataOptIn)).setChecked(true);
        Intent send = emailSupport();

        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.renlevik.learn.fileprovider", file.getAuthority());
        // Without the read-grant flag, the app receiving the content URI could not open the file.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The provider's "support" path is the support folder of the app's private cache.
        File written = new File(new File(help.getCacheDir(), "support"), file.getLastPathSegment());
        // The URI path is the provider's support path plus the file name, e.g. a file named f
        // gives /support/f.
        assertEquals("/support/" + written.getName(), file.getPath());
        // Read as UTF-8 and parsed as one JSON object keyed by the labels the help screen writes.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(written.toPath()), "UTF-8"));
        assertEquals(SayHiLearnApplicationContext.getCurrentUser().getUserId(), data.getString("Learn.User ID"));
        assertEquals(LearnPreferencesFactory.getSelectedL2().getLanguageCode(), data.getString("Learn.Selected L2"));
        assertEquals("true", data.getString("Debug Screenshots"));
        assertEquals("true", data.getString("Audio Permission"));

        // the next send's file replaces it
        Uri next = emailSupport().getParcelableExtra(Intent.EXTRA_STREAM);
        // The listing must be exactly the new file's name, so the earlier file was deleted, not
        // kept beside it.
        assertArrayEquals(new String[]{next.getLastPathSegment()}, written.getParentFile().list());
    }
}
