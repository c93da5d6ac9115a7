package com.amazon.device.settings;

import android.content.Intent;
import android.graphics.Rect;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.amazon.bueller.launcher.R;

/**
 * Settings PreferenceActivity shown as a single pane card.
 * <br>
 * When not standalone, back, left and right keys close the activity and
 * report the key as the result; a left or right key passed as the block key
 * extra is eaten instead.
 */
public abstract class SinglePaneSettingsActivity extends BaseSettingsActivity {

    /**
     * Parcelable Rect extra that gives the card's position and size.
     */
    public static final String EXTRA_SETTINGS_SINGLE_PANE_RECT =
            "amazon.device.settings.extras.single_pane_rect";
    /**
     * Int key code; when LEFT or RIGHT equals this value, that key is eaten with an error sound
     * instead of closing the activity.
     */
    public static final String EXTRA_SETTINGS_SINGLE_PANE_BLOCK_KEY =
            "amazon.device.settings.extras.single_block_key";

    /**************** ACTIVITY BASE ***************/

    /**
     * Set the single pane content view.
     */
    @Override
    protected final void setContentViewPreferenceList() {
        setContentView(R.layout.single_pane_list_content);
    }


    // **************** LAYOUT STUFF **************/

    /**
     * Card position passed in the intent extras.
     */
    @Override
    protected final Rect getCardPosition() {
        Intent intent = getIntent();
        Rect rect;
        if (intent == null) {
            Log.e(TAG, "getCardPosition: null intent");
            rect = null;
        } else {
            rect = intent.getParcelableExtra(EXTRA_SETTINGS_SINGLE_PANE_RECT);
        }
        return rect;
    }

    /**
     * Dim the background when running standalone.
     *
     * @param intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The background is dimmed only when standalone; the extra stops a double pane launched
        // from here from dimming again.
        if (isStandalone()) {
            View backgroundView = findViewById(android.R.id.background);
            backgroundView.setBackgroundColor(getResources().
                    getColor(R.color.item_dialog_bkg_dim));
            getIntent().putExtra(DoublePaneSettingsActivity.EXTRA_SETTINGS_DOUBLE_PANE_ALREADY_DIMMED, true);
        }
    }

    /**
     *
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        if (isStandalone()) {
            handled = super.onKeyDown(keyCode, event);
        } else {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    /* fall through */
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // A block key of 0 never matches, so by default both keys close the activity.
                    if (keyCode == getIntent().getIntExtra(EXTRA_SETTINGS_SINGLE_PANE_BLOCK_KEY, 0)) {
                        // Sounds play only on the first press, not on key repeats.
                        if (event.getRepeatCount() == 0) {
                            getAudioManager().playErrorSound();
                        }
                        break;
                    }
                    /* else... close like back */
                case KeyEvent.KEYCODE_BACK:
                    if (event.getRepeatCount() == 0) {
                        getAudioManager().playBackNavigationSound();
                    }
                    // The result is keyCode + 1; for example, KEYCODE_BACK (4) gives a result of
                    // 5.
                    setResult(keyCode + 1);
                    finish();
                    // Tracking lets the matching key up be reported as tracked after finish.
                    event.startTracking();
                    break;

                default:
                    handled = super.onKeyDown(keyCode, event);
            }
        }
        return handled;
    }
} // end class
