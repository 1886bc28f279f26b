/*
 * Checks the about screen. A browser activity is registered with the shadow package manager for
 * the terms and privacy policy URLs, so link clicks resolve to an activity. Clicking the version
 * label must open a dialog whose message starts with the version, build and store lines. Each link
 * must start an intent whose data is its URL from the string resources.
 */
package com.renlevik.learn.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.renlevik.learn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.launcher.Host;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Test
    public void versionBuildDialogAndLinks() {
        // A browser on the device.
        ResolveInfo browser = new ResolveInfo();
        // Only a package and class name are filled in: enough for the package manager to report a
        // match.
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-vendor.example"));
        // Each registration copies the VIEW intent and swaps in the link's URL from resources, so
        // it matches a VIEW intent for exactly that URL.
        for (int link : new int[]{R.string.sayhi_tos_url, R.string.sayhi_privacy_policy_url})
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                    new Intent(web).setData(Uri.parse(RuntimeEnvironment.getApplication().getString(link))), browser);

        AboutActivity about = Host.show(new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class));
        TextView version = about.findViewById(R.id.about_version_number);
        assertEquals("1.2.0.beta", version.getText().toString());
        version.performClick();
        TextView message = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.message);
        // The message text doubles as the assertion message so a failure prints what the dialog
        // said. Only the prefix is fixed, since the store line's value is not checked.
        assertTrue(message.getText().toString(), message.getText().toString().startsWith("Version: 1.2.0.beta\nBuild: 85\nStore: "));

        about.findViewById(R.id.tosLink).performClick();
        // The intent started by the click must carry the parsed resource URL as its data.
        assertEquals(Uri.parse(about.getString(R.string.sayhi_tos_url)), Host.nextStarted().getData());
        about.findViewById(R.id.privacyPolicyLink).performClick();
        assertEquals(Uri.parse(about.getString(R.string.sayhi_privacy_policy_url)), Host.nextStarted().getData());
    }
}
