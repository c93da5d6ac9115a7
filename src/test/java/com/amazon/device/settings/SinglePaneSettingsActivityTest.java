/*
 * Tests a settings card built on SinglePaneSettingsActivity. The Card subclass supplies its
 * preference XML and counts navigation sounds. start registers the card's activity with the shadow
 * package manager, giving it the card theme and an optional permission, then builds it through
 * Robolectric. press sends a key down/up pair and drains the main looper, so assertions see what
 * each key caused. The tests cover list selection and the caret, switch clicks and the success
 * sound, the select/click extras gated by the permission, closing keys and the block key,
 * placement at a passed rect versus a dimmed standalone card, and SettingsLogger output.
 */
package com.amazon.device.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.preference.SwitchPreference;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.amazon.bueller.launcher.R;
import com.amazon.tv.audio.Sounds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class SinglePaneSettingsActivityTest {

    /**
     * Intents with this action plus the rect extra are the ones the tests expect to be placed at
     * the rect and closed by LEFT or BACK; a bare Intent gets the standalone behaviour instead.
     */
    private static final String FROM_SETTINGS =
            BaseSettingsActivity.SETTINGS_ACTION_HEADER + "sounds";
    /**
     * Spans left 100, top 50, right 460, bottom 350, so width 360 and height 300;
     * cardFromSettingsIsPlacedAtTheRect checks the column and list against exactly these.
     */
    private static final Rect RECT = new Rect(100, 50, 460, 350);

    /** The caller's part: a card with its own preferences. */
    public static class Card extends SinglePaneSettingsActivity {
        /** Robolectric's windows play no click, so the card's navigation sounds are counted. */
        int mNavSounds;

        /**
         * Resolves the XML by name at run time; the first test expects the resulting list to hold
         * 8 rows.
         */
        @Override
        protected int getPrefResourceId() {
            return getResources().getIdentifier("card_preferences", "xml", getPackageName());
        }

        /**
         * The count goes up before delegating, so every call that reaches the card is counted
         * once, whatever the superclass then plays.
         */
        @Override
        protected void playNavSound() {
            mNavSounds++;
            super.playNavSound();
        }
    }

    /**
     * The most recently started card; start overwrites it, and tearDown reads its audio manager.
     */
    private Card mCard;

    @Before
    public void setUp() {
        // Runs AsyncTask work inline on the calling thread, so background work the card starts has
        // finished before start or press returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Skipped when the test never started a card or the card has no audio manager.
        if (mCard != null && mCard.getAudioManager() != null) {
            Sounds.loadAll(mCard.getAudioManager());
        }
    }

    /**
     * Starts the card with the intent, its activity declared (as the caller's manifest would) with
     * the card's theme and the given permission.
     */
    private Card start(Intent intent, String permission) {
        // Declaring the activity the way a manifest would lets the card pick up its theme, and
        // lets the permission test declare it with and without a permission.
        ActivityInfo info = new ActivityInfo();
        info.name = Card.class.getName();
        info.packageName = RuntimeEnvironment.getApplication().getPackageName();
        info.theme = R.style.Theme_SinglePaneSettingsCard;
        info.permission = permission;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
        // Points the intent at the registered component; callers pass a fresh intent because this
        // mutates it.
        intent.setClassName(info.packageName, info.name);
        // setup() drives the activity through create, start, resume and visible before assertions
        // run.
        mCard = Robolectric.buildActivity(Card.class, intent).setup().get();
        // Also runs work posted with delays of up to one second, so selection and extras applied
        // after layout are in place.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return mCard;
    }

    private Card startFromSettings() {
        return start(new Intent(FROM_SETTINGS)
                .putExtra(SinglePaneSettingsActivity.EXTRA_SETTINGS_SINGLE_PANE_RECT, RECT), null);
    }

    /**
     * Both halves are sent because some handling happens on key up; the idle then runs anything
     * the keys posted.
     */
    private static void press(Card card, int keyCode) {
        card.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        card.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void cardShowsThePreferencesAndSelectionPlaysTheNavSoundAndMovesTheCaret() {
        Card card = startFromSettings();
        ListView list = card.findViewById(android.R.id.list);
        // Eight preferences in the adapter, and at least one row laid out in the landscape 960x540
        // configuration.
        assertEquals(8, list.getAdapter().getCount());
        assertTrue(list.getChildCount() > 0);
        View caret = card.findViewById(R.id.more_indicator);

        // One DPAD_DOWN moves from row 0 to row 1 with one sound; six more reach row 7, the last
        // of the eight, for seven sounds. The caret shows at row 1 and is gone at row 7.
        press(card, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(1, list.getSelectedItemPosition());
        assertEquals(1, card.mNavSounds);
        assertEquals(View.VISIBLE, caret.getVisibility());
        for (int i = 0; i < 6; i++) {
            press(card, KeyEvent.KEYCODE_DPAD_DOWN);
        }
        assertEquals(7, list.getSelectedItemPosition());
        assertEquals(7, card.mNavSounds);
        assertEquals(View.GONE, caret.getVisibility());
    }

    @Test
    public void togglingASwitchPlaysTheSuccessSound() throws InterruptedException {
        Card card = startFromSettings();
        // DOWN selects row 1, the "sounds" switch, and CENTER clicks it from unchecked to checked;
        // the row's switch widget must mirror the preference.
        press(card, KeyEvent.KEYCODE_DPAD_DOWN);
        press(card, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(((SwitchPreference) card.findPreference("sounds")).isChecked());
        ListView list = card.findViewById(android.R.id.list);
        ToggleButton toggle = list.getSelectedView().findViewById(android.R.id.switch_widget);
        assertTrue(toggle.isChecked());
        assertTrue(Sounds.played(card.getAudioManager(), R.raw.system_success));
    }

    @Test
    public void selectExtraSelectsTheKeyAndClickExtraClicksItOnlyWithThePermission()
            throws InterruptedException {
        // The select extra names the "sounds" key, so row 1 is selected either way. The click
        // extra takes effect only when the activity is declared with the launcher-settings
        // permission: without it the switch stays unchecked.
        Intent intent = new Intent(FROM_SETTINGS)
                .putExtra(SinglePaneSettingsActivity.EXTRA_SETTINGS_SINGLE_PANE_RECT, RECT)
                .putExtra("com.amazon.tv.settings.extras.select", "sounds")
                .putExtra("com.amazon.tv.settings.extras.click", true);
        // Each start gets its own copy, because start sets the class name on the intent it is
        // given.
        Card card = start(new Intent(intent), null);
        assertEquals(1, card.getListView().getSelectedItemPosition());
        assertFalse(((SwitchPreference) card.findPreference("sounds")).isChecked());

        card = start(new Intent(intent), "com.amazon.tv.permission.LAUNCHER_SETTINGS");
        assertEquals(1, card.getListView().getSelectedItemPosition());
        assertTrue(((SwitchPreference) card.findPreference("sounds")).isChecked());
        assertTrue(Sounds.played(card.getAudioManager(), R.raw.system_success));
    }

    @Test
    public void leftAndBackCloseTheCardWithTheKeyAsResultAndTheBlockKeyPlaysTheError()
            throws InterruptedException {
        // The result code is the key code plus one: DPAD_LEFT 21 gives 22, BACK 4 gives 5. Both
        // keys finish the card and play the backward navigation sound.
        for (int keyCode : new int[] {KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_BACK}) {
            Card card = startFromSettings();
            press(card, keyCode);
            assertTrue(card.isFinishing());
            assertEquals(keyCode + 1, shadowOf(card).getResultCode());
            assertTrue(Sounds.played(card.getAudioManager(), R.raw.e_menu_nav_backward_v6b));
        }

        // With DPAD_RIGHT named as the block key, pressing it leaves the card open and plays the
        // error sound instead.
        Card card = start(new Intent(FROM_SETTINGS)
                .putExtra(SinglePaneSettingsActivity.EXTRA_SETTINGS_SINGLE_PANE_RECT, RECT)
                .putExtra(SinglePaneSettingsActivity.EXTRA_SETTINGS_SINGLE_PANE_BLOCK_KEY,
                        KeyEvent.KEYCODE_DPAD_RIGHT), null);
        press(card, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertFalse(card.isFinishing());
        assertTrue(Sounds.played(card.getAudioManager(), R.raw.e_error_v2b));
    }

    @Test
    public void cardFromSettingsIsPlacedAtTheRect() {
        // From settings the column is START-aligned and offset to the rect's left and top; the
        // column takes the rect's width and the list its height, and the background view gets no
        // drawable.
        Card card = startFromSettings();
        View column = card.findViewById(R.id.settings_column);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) column.getLayoutParams();
        assertEquals(Gravity.START, params.gravity);
        assertEquals(RECT.left, column.getLeft());
        assertEquals(RECT.top, column.getTop());
        assertEquals(RECT.width(), column.getWidth());
        assertEquals(RECT.height(), card.getListView().getHeight());
        assertEquals(null, card.findViewById(android.R.id.background).getBackground());
    }

    @Test
    public void standaloneCardIsDimmedAndUnplacedAndLeavesTheKeysAlone() {
        // With no action and no rect, the background is a ColorDrawable in the dim colour, the
        // column is centred at the card width, and LEFT does not finish the card.
        Card card = start(new Intent(), null);
        assertEquals(card.getResources().getColor(R.color.item_dialog_bkg_dim),
                ((ColorDrawable) card.findViewById(android.R.id.background).getBackground())
                        .getColor());
        View column = card.findViewById(R.id.settings_column);
        assertEquals(Gravity.CENTER,
                ((FrameLayout.LayoutParams) column.getLayoutParams()).gravity);
        assertEquals(card.getResources().getDimensionPixelSize(R.dimen.settings_item_card_width),
                column.getWidth());
        press(card, KeyEvent.KEYCODE_DPAD_LEFT);
        assertFalse(card.isFinishing());
    }

    @Test
    public void settingsLoggerOnceEnabledLogsClicksAndChanges() throws Exception {
        // The first click, made with the logger disabled, checks the switch but must leave no log
        // file behind.
        File storage = Environment.getExternalStorageDirectory();
        File log = new File(storage, "settingslog.0.txt");
        Card card = startFromSettings();
        press(card, KeyEvent.KEYCODE_DPAD_DOWN);
        press(card, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(log.exists());

        // Second click (storage missing) unchecks the switch and its record is dropped; third
        // click checks it again and is written. So the log must hold "changed to true" and
        // "checked" but not "changed to false".
        SettingsLogger.setEnabled(true);
        try {
            // storage missing: the records are dropped, and the log is opened once it is there
            ShadowEnvironment.setExternalStorageDirectory(new File(storage, "missing").toPath());
            press(card, KeyEvent.KEYCODE_DPAD_CENTER);
            ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
            press(card, KeyEvent.KEYCODE_DPAD_CENTER);
        } finally {
            // The logger's enabled flag is static, so it is turned off even if a press throws,
            // keeping it out of later tests.
            SettingsLogger.setEnabled(false);
        }
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertFalse(text, text.contains("Sounds changed to false"));
        assertTrue(text, text.contains(" - Sounds changed to true\n"));
        assertTrue(text, text.contains(" - Sounds checked\n"));
        assertTrue(Sounds.played(card.getAudioManager(), R.raw.system_success));
    }
}
