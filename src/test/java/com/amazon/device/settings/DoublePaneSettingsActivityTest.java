/*
 * Runs a DoublePaneSettingsActivity subclass on a 960 × 540 dp landscape screen to check the card
 * layout, the details pane and how the card is dismissed. Pane supplies the preference XML, the
 * details layout and the title by resource name, and writes the selected preference's summary into
 * the details text. Each test registers the activity with the package manager and starts it with
 * an intent carrying the card rectangle. It then idles the looper and presses D-pad keys through
 * dispatchKeyEvent.
 */
package com.amazon.device.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.amazon.bueller.launcher.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class DoublePaneSettingsActivityTest {

    /**
     * Card bounds passed to the activity as an extra: 800 wide and 400 tall, with the top left
     * corner at 80, 40.
     */
    private static final Rect RECT = new Rect(80, 40, 880, 440);

    /** The caller's part: a card with its own preferences, title and details pane. */
    public static class Pane extends DoublePaneSettingsActivity {

        @Override
        protected int getPrefResourceId() {
            // Resources are looked up by name at runtime, so a missing one gives 0 instead of
            // failing the build.
            return getResources().getIdentifier("card_preferences", "xml", getPackageName());
        }

        @Override
        protected int getDetailsPaneLayout() {
            return getResources().getIdentifier("card_details", "layout", getPackageName());
        }

        @Override
        protected int getTitleTextId() {
            return getResources().getIdentifier("card_title", "string", getPackageName());
        }

        @Override
        protected int getTitleIconId() {
            return 0;
        }

        @Override
        protected void refreshDetailsPane() {
            // With no selection the text is set to null, which leaves the details empty.
            Preference selected = getSelectedPreference();
            ((TextView) findViewById(android.R.id.text1))
                    .setText(selected == null ? null : selected.getSummary());
        }
    }

    @Before
    public void setUp() {
        // AsyncTask work runs inline on the calling thread, so it has finished by the time setup
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static Pane start(Intent intent) {
        // Registering the ActivityInfo lets the package manager resolve Pane with the card theme.
        ActivityInfo info = new ActivityInfo();
        info.name = Pane.class.getName();
        info.packageName = RuntimeEnvironment.getApplication().getPackageName();
        info.theme = R.style.Theme_DoublePaneSettingsCard;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
        intent.setClassName(info.packageName, info.name)
                .putExtra(DoublePaneSettingsActivity.EXTRA_SETTINGS_DOUBLE_PANE_RECT, RECT);
        Pane pane = Robolectric.buildActivity(Pane.class, intent).setup().get();
        // Advances the looper by one second, so work posted with a delay during setup has run
        // before the test looks.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return pane;
    }

    private static Pane startFromAppSettings() {
        return start(new Intent(DoublePaneSettingsActivity.APP_SETTINGS_ACTION)
                .addCategory(DoublePaneSettingsActivity.APP_SETTINGS_CATEGORY));
    }

    private static void press(Pane pane, int keyCode) {
        // Each press sends down and then up, then idles the looper so any reaction the activity
        // posted takes place.
        pane.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        pane.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void paneShowsTitleListAndDetailsThatFollowTheSelectionAndLeftClosesIt() {
        Pane pane = startFromAppSettings();
        TextView title = pane.findViewById(R.id.title_text);
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals("Display", title.getText().toString());
        // The list shows 8 preferences from the XML, and the details start with the summary of the
        // first one.
        assertEquals(8, pane.getListView().getAdapter().getCount());
        TextView details = pane.findViewById(android.R.id.text1);
        assertEquals("Version 1", details.getText().toString());

        // Moving down changes the selection, and the details follow it.
        press(pane, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("Navigation sounds", details.getText().toString());

        View background = pane.findViewById(R.id.double_pane_background);
        assertEquals(View.VISIBLE, background.getVisibility());
        // Left finishes the activity, hides the background view and sets the fade-in and fade-out
        // pair as its pending transition.
        press(pane, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(pane.isFinishing());
        assertEquals(View.GONE, background.getVisibility());
        assertEquals(R.anim.settings_fade_in,
                shadowOf(pane).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.settings_fade_out,
                shadowOf(pane).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void cardOfAnotherWidthIsSplitEvenly() {
        Pane pane = startFromAppSettings();
        // The settings column sits at the rect's left edge and takes its full width and height;
        // the list, the details frame and the more indicator each get half of that, 400.
        assertEquals(RECT.left, pane.findViewById(R.id.settings_column).getLeft());
        assertEquals(RECT.width(), pane.findViewById(R.id.settings_column).getWidth());
        assertEquals(RECT.height(), pane.getListView().getHeight());
        for (int id : new int[] {android.R.id.list, R.id.detail_frame, R.id.more_indicator}) {
            assertEquals(RECT.width() / 2, pane.findViewById(id).getWidth());
        }
    }

    @Test
    public void paneIsFromSettingsWithTheAppSettingsActionAndCategoryOrASettingsAction() {
        // Opened by a settings action (the header prefix plus display), the card still closes on
        // Left.
        Pane fromSettings =
                start(new Intent(BaseSettingsActivity.SETTINGS_ACTION_HEADER + "display"));
        press(fromSettings, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(fromSettings.isFinishing());

        // The app-settings action without its category does not place the column at RECT.left, and
        // Left does not finish the activity.
        Pane standalone = start(new Intent(DoublePaneSettingsActivity.APP_SETTINGS_ACTION));
        assertNotEquals(RECT.left, standalone.findViewById(R.id.settings_column).getLeft());
        press(standalone, KeyEvent.KEYCODE_DPAD_LEFT);
        assertFalse(standalone.isFinishing());
    }
}
