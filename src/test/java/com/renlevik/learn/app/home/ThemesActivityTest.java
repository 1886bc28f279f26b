/*
 * Checks the themes screen that opens from home's themes row. Once the list loads, each row is
 * checked for enabled state, dimming and the current-theme mark, and the Travel row for its icon.
 * Picking Travel finishes the screen and keeps the same journey id. After comeBack, home shows
 * Travel as its theme with Start enabled. The helpers come from HomeStartLearningFragmentTest.
 */
package com.renlevik.learn.app.home;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renlevik.learn.R;
import com.renlevik.learn.app.shared.LearnPreferencesFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.launcher.Host;

import static com.renlevik.learn.app.home.HomeStartLearningFragmentTest.comeBack;
import static com.renlevik.learn.app.home.HomeStartLearningFragmentTest.launchHome;
import static com.renlevik.learn.app.home.HomeStartLearningFragmentTest.next;
import static com.renlevik.learn.app.home.HomeStartLearningFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ThemesActivityTest {
    @Test
    public void listsThemesMarksCurrentAndPickingOneSwitchesTheJourney() {
        HomeActivity home = launchHome();
        String journey = LearnPreferencesFactory.getCurrentJourneyId();
        home.findViewById(R.id.themes_row).performClick();
        ThemesActivity themes = Host.show(next(ThemesActivity.class));
        ListView list = themes.findViewById(R.id.themes_list);
        Host.runUntil(() -> list.getCount() > 0, 5000);

        // the stand-in's 15 themes; those without lessons for English > Spanish are disabled
        ListAdapter rows = list.getAdapter();
        // A regex on each row's shown name decides whether the row is offered. Rows that are not
        // offered must be disabled and drawn at 0.4 alpha, offered rows enabled at 1.0, and only
        // Basics 1 shows the selected mark. Each assertion message carries the row name, so a
        // failure names the row.
        assertEquals(15, rows.getCount());
        int travel = -1;
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, list);
            String name = ((TextView) row.findViewById(R.id.theme_item_name)).getText().toString();
            boolean offered = name.matches("Placement Test|Basics 1|Basics 2|Travel|Numbers|Restaurant");
            assertEquals(name, offered, rows.isEnabled(i));
            assertEquals(name, offered ? 1.0f : 0.4f, row.getAlpha(), 0.001);
            assertEquals(name, name.equals("Basics 1"), row.findViewById(R.id.theme_item_selected).getVisibility() == View.VISIBLE);
            if (name.equals("Travel")) {
                travel = i;
                // The icon is compared by the resource id it was created from, which Robolectric's
                // drawable shadow records.
                assertEquals(R.drawable.ic_themes_travel,
                        shadowOf(((ImageView) row.findViewById(R.id.theme_item_icon)).getDrawable()).getCreatedFromResId());
            }
        }

        // The position and id passed belong to the Travel row found above. The view argument is
        // just the list's first child.
        list.performItemClick(list.getChildAt(0), travel, rows.getItemId(travel));
        Host.runUntil(themes::isFinishing, 5000);
        assertTrue(themes.isFinishing());
        // Picking a theme keeps the journey id unchanged; only the theme shown on home changes.
        assertEquals(journey, LearnPreferencesFactory.getCurrentJourneyId());
        comeBack(home);
        assertEquals("Travel", text(home, R.id.theme_name_label));
        assertTrue(home.findViewById(R.id.start_learning_button).isEnabled());
    }
}
