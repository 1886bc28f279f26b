/*
 * Shows the help screen with a support e-mail button. On each tap, if the opt-in box is checked,
 * it gathers device, locale, settings, network, permission and account details into a string map,
 * writes the map as JSON to a temp file in the app's cache and turns that file into a content URI
 * through the FileProvider. The openEmail overloads then narrow down to the String-and-Uri form,
 * which opens a chooser with address, subject, body and, when present, the attachment. A failure
 * while gathering or writing is logged and counted, and the mail still opens without an
 * attachment.
 */
package com.renlevik.learn.app;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.CheckBox;

import com.renlevik.android.adapters.LanguageSelectorAdapter;
import com.renlevik.android.audio.AudioComponentFactory;
import com.renlevik.android.networking.ClientDeviceData;
import com.renlevik.android.sayhitranslate.SayHiPreferencesFactory;
import com.renlevik.learn.R;
import com.renlevik.learn.app.shared.LearnPreferencesFactory;
import com.renlevik.learn.metrics.Metrics;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Activity that displays the help page and lets the user e-mail support
 */
public class HelpActivity extends AppCompatActivity {

    private final static String LOGGER_TAG = "HelpActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        // allow the user to navigate back from the Help activity
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The close icon pairs with the slide-down exit animation set in onBackPressed.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);

        Metrics.LogEvent("HelpActivity.onCreate");

        // Final so the click listener can read it; the box is checked on each tap, not once at
        // creation.
        final CheckBox supportDataOptInCheckBox = (CheckBox) findViewById(R.id.supportDataOptIn);

        Button emailButton = (Button) findViewById(R.id.emailButton);
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Metrics.LogEvent("Help.Support");

                // if the user opted in, add attachment with current data
                Uri supportAttachmentUri = null;

                // The attachment URI stays null unless every step below succeeds, so an unchecked
                // box or any failure sends the mail with no attachment.
                if(supportDataOptInCheckBox.isChecked()){
                    try {
                        // A HashMap keeps no key order, so the keys may appear in any order in the
                        // written JSON.
                        Map<String, String> supportDataToSubmit = new HashMap<String, String>();

                        //get configuration information
                        Configuration config = getResources().getConfiguration();
                        // getActiveNetworkInfo returns null when no network is active, which is
                        // why the Network Info entry below checks for null before calling
                        // toString.
                        NetworkInfo networkInfo = ((ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

                        supportDataToSubmit.put("OS Version", Metrics.StringOrNull(Build.VERSION.RELEASE));
                        supportDataToSubmit.put("OS Name", Metrics.StringOrNull(ClientDeviceData.CLIENT_OS));
                        supportDataToSubmit.put("Client Device Name", Metrics.StringOrNull(ClientDeviceData.CLIENT_NAME));
                        supportDataToSubmit.put("Client Device Id", Metrics.StringOrNull(ClientDeviceData.DEVICE_ID));
                        // Booleans go through Metrics.BooleanString and text through
                        // Metrics.StringOrNull so that every value fits the map's String type.
                        supportDataToSubmit.put("Device RTL", Metrics.BooleanString(config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) );
                        supportDataToSubmit.put("Device Accessibility Enabled", Metrics.BooleanString(isAccessibilityEnabled(HelpActivity.this.getApplicationContext())) );
                        supportDataToSubmit.put("Device UUID", Metrics.StringOrNull(SayHiPreferencesFactory.getUUID()));
                        supportDataToSubmit.put("Build.Model", Metrics.StringOrNull(android.os.Build.MODEL));
                        supportDataToSubmit.put("Build.Manufacturer", Metrics.StringOrNull(android.os.Build.MANUFACTURER));
                        supportDataToSubmit.put("Build.Bootloader", Metrics.StringOrNull(android.os.Build.BOOTLOADER));
                        supportDataToSubmit.put("Build.Brand", Metrics.StringOrNull(android.os.Build.BRAND));
                        supportDataToSubmit.put("Build.Name", Metrics.StringOrNull(android.os.Build.DEVICE));
                        supportDataToSubmit.put("Build.Hardware", Metrics.StringOrNull(android.os.Build.HARDWARE));
                        supportDataToSubmit.put("Build.Serial", Metrics.StringOrNull(android.os.Build.SERIAL));
                        supportDataToSubmit.put("Device Locale Language", Metrics.StringOrNull(Locale.getDefault().getLanguage()));
                        supportDataToSubmit.put("Device Locale Country", Metrics.StringOrNull(Locale.getDefault().getCountry()));
                        // toLanguageTag exists only from API 21, so older devices leave this key
                        // out instead of failing.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            supportDataToSubmit.put("Device Locale Language Tag", Metrics.StringOrNull(Locale.getDefault().toLanguageTag()));
                        }
                        supportDataToSubmit.put("Language Data Version", Metrics.StringOrNull(LanguageSelectorAdapter.getLanguageCatalogVersion()));
                        // Primitive counts and thresholds are turned into text with toString
                        // directly, as they can't be null.
                        supportDataToSubmit.put("Language Count", Integer.toString(LanguageSelectorAdapter.getLanguageCatalogSize()));
                        supportDataToSubmit.put("Settings Primary Language Code", Metrics.StringOrNull(SayHiPreferencesFactory.getPrimaryLanguageCode()));
                        supportDataToSubmit.put("Settings Secondary Language Code", Metrics.StringOrNull(SayHiPreferencesFactory.getSecondaryLanguageCode()));
                        supportDataToSubmit.put("Settings Auto Play TTS", Metrics.BooleanString(SayHiPreferencesFactory.isAutomaticTTSPlaybackEnabled()));
                        supportDataToSubmit.put("Settings Recording Sounds", Metrics.BooleanString(SayHiPreferencesFactory.isRecordingSoundsEnabled()));
                        supportDataToSubmit.put("Settings Use VAD", Metrics.BooleanString(SayHiPreferencesFactory.isVADEnabled()));
                        supportDataToSubmit.put("Settings VAD Threshold", Float.toString(SayHiPreferencesFactory.getVADThreshold()));
                        supportDataToSubmit.put("Network Client IP", Metrics.StringOrNull(ClientDeviceData.CLIENT_IP_ADDRESS));
                        supportDataToSubmit.put("Network Info", Metrics.StringOrNull(networkInfo != null ? networkInfo.toString() : null));
                        supportDataToSubmit.put("Notifications Pinpoint Device Token", Metrics.StringOrNull(Metrics.getPinpointDeviceToken()));
                        supportDataToSubmit.put("Notifications Pinpoint Id", Metrics.StringOrNull(Metrics.getPinpointEndpointId()));
                        // Both entries make the same permission check, one as a boolean and one as
                        // the raw result, where PERMISSION_GRANTED is 0 and PERMISSION_DENIED is
                        // -1.
                        supportDataToSubmit.put("Audio Permission", Metrics.BooleanString(ContextCompat.checkSelfPermission(HelpActivity.this.getBaseContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED));
                        supportDataToSubmit.put("Audio Permission State", Integer.toString(ContextCompat.checkSelfPermission(HelpActivity.this.getBaseContext(), Manifest.permission.RECORD_AUDIO)));
                        supportDataToSubmit.put("Audio Recording", Metrics.BooleanString(AudioComponentFactory.isRecordingInProgress()));
                        supportDataToSubmit.put("Debug", Metrics.BooleanString(false));
                        // The screenshot mode that SplashActivity turned on from its "Screenshots" extra.
                        supportDataToSubmit.put("Debug Screenshots", Metrics.BooleanString(SayHiLearnApplicationContext.isTakingScreenshots()));

                        //get Learn Specific Information
                        supportDataToSubmit.put("Learn.User ID", Metrics.StringOrNull(SayHiLearnApplicationContext.getCurrentUser().getUserId()));
                        supportDataToSubmit.put("Learn.Device ID", Metrics.StringOrNull(LearnPreferencesFactory.getDeviceId()));
                        supportDataToSubmit.put("Learn.Auth Type", Metrics.StringOrNull(LearnPreferencesFactory.getAuthenticationType()));
                        // getCurrentUser and getSelectedL2 are dereferenced directly; if either
                        // returns null, the NullPointerException reaches the outer catch and no
                        // attachment is made.
                        supportDataToSubmit.put("Learn.Selected L2", Metrics.StringOrNull(LearnPreferencesFactory.getSelectedL2().getLanguageCode()));

                        //write to disk and attach
                        File file = null;

                        // The inner try handles only IOException from the file work; any other
                        // exception, such as IllegalArgumentException from getUriForFile, goes to
                        // the outer catch.
                        try {

                            // The file sits in a "support" folder under the app's private cache
                            // directory. The FileProvider authority used below must be set up to
                            // share this path, or getUriForFile throws IllegalArgumentException.
                            File intDir = new File(getApplicationContext().getCacheDir(),"support");

                            if (!intDir.exists()) {
                                // If the folder still can't be made, createTempFile below throws
                                // IOException into the inner catch.
                                intDir.mkdir();
                            }
                            // Files of earlier sends are removed, so only this send's file stays.
                            File[] earlierFiles = intDir.listFiles();
                            // listFiles returns null when the folder can't be listed, so the null
                            // check ends the loop at once.
                            for (int i = 0; earlierFiles != null && i < earlierFiles.length; i++) {
                                earlierFiles[i].delete();
                            }

                            String logFilePrefix = HelpActivity.this.getString(R.string.support_email_configuration_data_filename);
                            // Each tap gets a new file named from the prefix, a random part and
                            // the default ".tmp" suffix, so a send never overwrites another. A
                            // prefix shorter than three characters throws
                            // IllegalArgumentException, which reaches the outer catch.
                            file = File.createTempFile(logFilePrefix, null, intDir);

                            // FileWriter uses the platform default charset, which on Android is
                            // UTF-8.
                            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
                            // The JSON is one flat object whose keys are the labels used above,
                            // such as "OS Version", each with a string value.
                            JSONObject json = new JSONObject(supportDataToSubmit);
                            writer.write(json.toString());
                            writer.close();

                            // The authority string must equal the one the FileProvider is declared
                            // with, or getUriForFile throws and the outer catch takes over.
                            supportAttachmentUri = FileProvider.getUriForFile(HelpActivity.this.getBaseContext(), "com.renlevik.learn.fileprovider", file);

                            // Deletion waits until the VM exits or the next send, so the file can
                            // still be read while the mail app builds the message.
                            file.deleteOnExit();

                        } catch (IOException e) {
                            Log.e(LOGGER_TAG,"Failed to create support data temp file", e);
                            // Attachment failures and bundling failures log separate events so the
                            // two can be told apart in metrics.
                            Metrics.LogEvent("Help.Support Attachment Failed");
                        }
                    } catch (Exception e) {
                        Log.e(LOGGER_TAG,"Failed to create support data bundle", e);
                        Metrics.LogEvent("Help.Support Bundling Failed");
                    }
                }

                // Runs after every branch above, so the user can reach support whether or not the
                // data file was attached.
                openEmail(R.string.sayhi_support_email_address, R.string.sayhi_support_email_subject,R.string.sayhi_support_email_body, supportAttachmentUri);
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The home icon goes through onBackPressed so both ways out share the same navigation and
        // animation.
        if(item.getItemId() == android.R.id.home)
        {
            // allow user to navigate up to parent activity when pressing the
            // action bar back icon (we don't really want the effect of opening
            // multiple of the same parent activity
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        // Needs a parent activity declared in the manifest, since getParentActivityIntent returns
        // null otherwise; CLEAR_TOP reuses a parent already on the back stack.
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        NavUtils.navigateUpTo(this, upIntent);
        // Must run after the navigation call so the fade and slide-down replace that transition.
        overridePendingTransition(R.anim.fade_forward, R.anim.slide_down);
    }

    public static boolean isAccessibilityEnabled(Context context) {
        AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // The all-bits mask matches services of every feedback type, so any enabled service
        // counts; an empty list gives false.
        List<AccessibilityServiceInfo> runningServices = am.getEnabledAccessibilityServiceList(AccessibilityEvent.TYPES_ALL_MASK);
        return runningServices.size() > 0;
    }

    //Open an email client. And gives user option to select what client he want to use
    public void openEmail(int sendEmailTo, int subject, int message) {
        openEmail(sendEmailTo, subject, message, null);
    }

    //Open an email client with extra content.And gives user option to select what client he want to use
    public void openEmail(int sendEmailTo, int subject, int message, Uri attachment) {
        // Resolves the three string resources in the current locale before delegating; an unknown
        // id throws Resources.NotFoundException.
        openEmail(getString(sendEmailTo), getString(subject), getString(message), attachment);
    }

    //Open an email client. And gives user option to select what client he want to use
    public void openEmail(String sendEmailTo, String subject, String message) {
        // Passes a null attachment, so the final overload adds no stream extra and no read grant.
        openEmail(sendEmailTo, subject, message, null);
    }

    //Open an email client with extra content.And gives user option to select what client he want to use
    public void openEmail(String sendEmailTo, String subject, String message, Uri attachment) {
        // ACTION_SEND with text/plain offers any app that accepts shared plain text, not only mail
        // apps.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // EXTRA_EMAIL takes a String array, even for one address.
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{sendEmailTo});
        // A null or empty subject or body is left out rather than sent as an empty extra.
        if (!TextUtils.isEmpty(subject)) {
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (!TextUtils.isEmpty(message)) {
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        }
        if(attachment != null){
            sendIntent.putExtra(Intent.EXTRA_STREAM, attachment);
            // The read grant lets the chosen app open the content URI; without it the receiving
            // app can't read the support file.
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // The chooser lets the user pick an app on each send instead of going straight to a
        // remembered default.
        startActivity(Intent.createChooser(sendIntent, ""));
    }
}
