/*
 * Shows the themes for the selected L1/L2 and, when one is tapped, asks the service to move the
 * user's journey to it. onCreate sets up the list with its adapter and calls loadThemes, whose
 * success handler fills the adapter. A tap calls selectTheme, whose success handler writes the
 * returned L2, journey id and theme label to LearnPreferencesFactory and closes the screen. Each
 * row reads the stored theme label while it is drawn to decide which theme gets the check mark.
 */
package com.renlevik.learn.app.home;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renlevik.learn.R;
import com.renlevik.learn.app.shared.ErrorNotice;
import com.renlevik.learn.app.shared.LearnPreferencesFactory;
import com.renlevik.learn.app.shared.NavigationAnimation;
import com.renlevik.learn.learning.Theme;
import com.renlevik.learn.metrics.Metrics;
import com.renlevik.learn.service.LanguageCode;
import com.renlevik.learn.service.LearningServiceRestClient;
import com.renlevik.learn.service.LearningServiceRestResponseHandler;
import com.renlevik.learn.service.learning.LearningJourneyRequest;
import com.renlevik.learn.service.learning.LearningJourneyResponse;
import com.renlevik.learn.service.learning.LearningJourneyRestRequest;
import com.renlevik.learn.service.learning.ThemesRequest;
import com.renlevik.learn.service.learning.ThemesResponse;
import com.renlevik.learn.service.learning.ThemesRestRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Lists the themes for the selected L1/L2 and switches the journey to the picked one. The switch
 * goes to the service, because HomeStartLearningFragment reloads the journey's theme on onStart.
 */
public class ThemesActivity extends AppCompatActivity {
    private static final String LOGGER_TAG = "ThemesActivity";

    /**
     * Empty until loadThemes succeeds; it owns the list of themes shown.
     */
    private ArrayAdapter<Theme> themesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_themes);
        Metrics.LogEvent("ThemesActivity.onCreate");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Created before loadThemes is called so the response handler always has an adapter to
        // fill.
        themesAdapter = new ThemesAdapter();
        ListView themesList = (ListView) findViewById(R.id.themes_list);
        themesList.setAdapter(themesAdapter);
        themesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only enabled rows reach this listener, because ThemesAdapter reports disabled
                // themes as not enabled.
                selectTheme(themesAdapter.getItem(position));
            }
        });

        // The languages are read once here; a change made while this screen is open is not picked
        // up.
        loadThemes(LearnPreferencesFactory.getSelectedL1(), LearnPreferencesFactory.getSelectedL2());
    }

    private void loadThemes(LanguageCode l1, LanguageCode l2) {
        ThemesRequest request = new ThemesRequest();
        request.setL1(l1);
        request.setL2(l2);

        LearningServiceRestClient.submitRequest(new ThemesRestRequest(request, new LearningServiceRestResponseHandler<ThemesResponse>() {
            @Override
            public void onSuccess(ThemesResponse response) {
                // Clearing first replaces the list rather than appending, so a repeated load does
                // not duplicate themes; ArrayAdapter redraws the list on clear and addAll.
                themesAdapter.clear();
                themesAdapter.addAll(response.getThemes());
            }

            @Override
            public void onError(int errorCode) {
                // On failure the list keeps what it had, which is empty on the first load.
                Log.e(LOGGER_TAG, "Got an error (" + errorCode + ") while attempting to get themes");
                ErrorNotice.showNotice(getString(R.string.service_error_submitting_get_themes));
            }
        }));
    }

    /**
     * Asks the service to move the journey to the theme, stores the journey it answers with, and
     * closes this screen. Disabled themes are not clickable (see ThemesAdapter.isEnabled).
     */
    private void selectTheme(Theme theme) {
        // The theme label is logged as a dimension so selections can be counted per theme.
        Map<String, String> dimensions = new HashMap<String, String>();
        dimensions.put("themeLabel", theme.getLabel());
        Metrics.LogEvent("Themes.Select Theme", dimensions);

        // The token identifies the user whose journey the service changes.
        LearningJourneyRequest journeyRequest = new LearningJourneyRequest()
                .withL1(LearnPreferencesFactory.getSelectedL1())
                .withL2(LearnPreferencesFactory.getSelectedL2())
                .withThemeLabel(theme.getLabel())
                .withTokenId(LearnPreferencesFactory.getTokenId());

        LearningServiceRestClient.submitRequest(new LearningJourneyRestRequest(journeyRequest, new LearningServiceRestResponseHandler<LearningJourneyResponse>() {
            @Override
            public void onSuccess(LearningJourneyResponse response) {
                // Values come from the response rather than the tapped theme, so the stored L2,
                // journey id and label match what the service actually settled on.
                LearnPreferencesFactory.setSelectedL2(response.getL2());
                LearnPreferencesFactory.setCurrentJourneyId(response.getLearningJourneyId());
                LearnPreferencesFactory.setSelectedThemeLabel(response.getThemeLabel());
                // Finishes only on success; on error the screen stays open so the user can try
                // another pick.
                finish();
                NavigationAnimation.backwardSlideAnimation(ThemesActivity.this);
            }

            @Override
            public void onError(int errorCode) {
                Log.e(LOGGER_TAG, "Got an error (" + errorCode + ") while attempting to change the journey theme");
                ErrorNotice.showNotice(getString(R.string.service_error_submitting_get_journey));
            }
        }));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow is treated like the back key so it plays the same backward slide.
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
     * One row per theme: icon, name and a check mark on the journey's current theme. Disabled
     * themes are dimmed and cannot be picked.
     */
    private class ThemesAdapter extends ArrayAdapter<Theme> {
        ThemesAdapter() {
            // A new ArrayList is passed so clear and addAll have a growable list to change.
            super(ThemesActivity.this, R.layout.item_theme, new ArrayList<Theme>());
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the list ask isEnabled for each row instead of treating every
            // row as clickable.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // A disabled theme yields false here, so taps on its row are ignored.
            return !getItem(position).isDisabled();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so a reused view keeps the rotation, check mark and alpha of the
            // theme it showed before; each of these is set again below.
            if (convertView == null) {
                // Inflating with the parent but without attaching gives the row the parent's
                // layout parameters.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_theme, parent, false);
            }
            Theme theme = getItem(position);

            ((TextView) convertView.findViewById(R.id.theme_item_name)).setText(theme.getName());

            ImageView icon = (ImageView) convertView.findViewById(R.id.theme_item_icon);
            icon.setImageResource(Theme.getResourceIdForTheme(theme.getLabel()));
            // Same RTL mirroring as the home screen's theme icon.
            if (Theme.shouldFlipThemeIconForRTL(theme.getLabel())) {
                icon.setRotationY(getResources().getInteger(R.integer.locale_mirror_flip));
            } else {
                // Resets the mirroring a recycled row may carry from a flipped icon.
                icon.setRotationY(0);
            }

            // Case is ignored when comparing labels, and when no theme label is stored the
            // comparison is false so no row is marked.
            boolean isCurrent = theme.getLabel().equalsIgnoreCase(LearnPreferencesFactory.getSelectedThemeLabel());
            // INVISIBLE rather than GONE keeps the check mark's space so all rows line up.
            convertView.findViewById(R.id.theme_item_selected).setVisibility(isCurrent ? View.VISIBLE : View.INVISIBLE);

            // Set on every bind so a recycled row that was dimmed returns to full opacity for an
            // enabled theme.
            convertView.setAlpha(theme.isDisabled() ? 0.4f : 1.0f);
            return convertView;
        }
    }
}
