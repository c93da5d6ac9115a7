package com.amazon.device.settings;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.amazon.bueller.UnhandledException;
import com.amazon.bueller.launcher.R;

/**
 * Settings PreferenceActivity shown as a double pane card:
 * the preference list with a details pane beside it.
 */
public abstract class DoublePaneSettingsActivity extends BaseSettingsActivity {

    /**
     * Parcelable Rect extra that gives the card's position and size.
     */
    public static final String EXTRA_SETTINGS_DOUBLE_PANE_RECT =
            "amazon.device.settings.extras.double_pane_rect";
    /**
     * Set on the first intent, so a later intent carrying it turns the double pane background
     * transparent rather than dimming it again.
     */
    public static final String EXTRA_SETTINGS_DOUBLE_PANE_ALREADY_DIMMED =
            "amazon.device.settings.extras.double_pane_already_dimmed";

    /**
     * A VIEW action together with the SETTINGS category marks the launch as not standalone; see
     * isStandalone.
     */
    public static final String APP_SETTINGS_ACTION = "android.intent.action.VIEW";
    public static final String APP_SETTINGS_CATEGORY = "amazon.intent.category.SETTINGS";

    /**************** ACTIVITY BASE ***************/

    /**
     * Get Preference Layout Id.
     * Double pane preferences use the small preference layout.
     *
     * @return resource id of layout
     */
    @Override
    protected int getPrefLayoutId() {
        return R.layout.amazon_preference_small;
    }

    /**
     * Inflate the details pane if the subclass provides one.
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int detailsLayoutId = getDetailsPaneLayout();
        // Zero means no details pane, and refreshDetailsPane is not called from here in that case.
        if (detailsLayoutId > 0) {
            ViewGroup vg = (ViewGroup) findViewById(R.id.detail_frame);
            getLayoutInflater().inflate(getDetailsPaneLayout(), vg);
            refreshDetailsPane();
        }
    }

    /**
     * Only dim the background once; later intents clear it.
     *
     * @param intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // Runs before super, so the extra is already stored in the intent that super saves with
        // setIntent.
        if (intent.getBooleanExtra(EXTRA_SETTINGS_DOUBLE_PANE_ALREADY_DIMMED, false)) {
            View backgroundView = findViewById(R.id.double_pane_background);
            backgroundView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            intent.putExtra(EXTRA_SETTINGS_DOUBLE_PANE_ALREADY_DIMMED, true);
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // Throws if the audio manager has already been released, which happens after onStop.
        getAudioManager().playBackNavigationSound();
        super.onBackPressed();
    }

    /******************** ACTIVITY LIFECYCLE  ***************/

    /**
     * Set the double pane content view and show the title text if there is one.
     */
    @Override
    protected final void setContentViewPreferenceList() {
        setContentView(R.layout.double_pane_list_content);

        // A title id of zero leaves the title view hidden.
        if (getTitleTextId() > 0) {
            String titleText = getResources().getString(getTitleTextId());
            if (titleText != null) {
                TextView view = (TextView) findViewById(R.id.title_text);
                view.setText(titleText);
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    // **************** LAYOUT STUFF **************/
    @Override
    protected boolean isStandalone() {
        // The activity is not standalone either when it has the app settings action and category,
        // or when it has a settings action prefix.
        return (! APP_SETTINGS_ACTION.equals(getIntent().getAction())
            || ! getIntent().hasCategory(APP_SETTINGS_CATEGORY))
            && super.isStandalone();
    }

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
            rect = intent.getParcelableExtra(EXTRA_SETTINGS_DOUBLE_PANE_RECT);
        }
        return rect;
    }

    /**
     * Position the card through the base class and, when the card width differs
     * from the default double pane width, split it evenly between the list
     * and the details pane.
     */
    @Override
    protected void positionCard(Rect rect) {
        super.positionCard(rect);
        // For example, a 1200-pixel card gives 600 pixels each to the headers, the details frame
        // and the more indicator.
        if (rect.width() != getResources().getDimensionPixelSize(R.dimen.settings_double_pane_width)) {
            int[] ids = {
                    R.id.headers,
                    R.id.detail_frame,
                    R.id.more_indicator};
            for (int id : ids) {
                View view = findViewById(id);
                ViewGroup.LayoutParams layoutParam = view.getLayoutParams();
                layoutParam.width = rect.width() / 2;
                view.setLayoutParams(layoutParam);
            }
        }
    }

    /***************************** PREFERENCE SELECTION MANAGEMENT ************************/

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        super.onItemSelected(parent, view, position, id);
        refreshDetailsPane();
    }

    /*************************** USER FEEDBACK ************************* */

    /**
     * Finish with the settings fade transition, hiding a dimmed background.
     */
    @Override
    public void finish() {
        try {
            // The background is hidden only when it was dimmed, meaning its color is not
            // transparent.
            super.finish();
            View backgroundView = findViewById(R.id.double_pane_background);
            if (backgroundView != null
                    && backgroundView.getBackground() != null
                    && backgroundView.getBackground() instanceof ColorDrawable) {
                ColorDrawable colorDrawable = (ColorDrawable) backgroundView.getBackground();
                if (colorDrawable.getColor() != Color.TRANSPARENT) {
                    backgroundView.setVisibility(View.GONE);
                }
            }
            // override any selected animation.
            overridePendingTransition(R.anim.settings_fade_in, R.anim.settings_fade_out);
        } catch (Throwable t){
            UnhandledException.onException(TAG, t);
        }
    }

    /**
     * When not standalone, DPAD left closes the activity.
     *
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        // The left-key close applies only when the activity is not standalone; all other keys go
        // to super.
        if (isStandalone()) {
            handled = super.onKeyDown(keyCode, event);
        } else {
            switch (keyCode) {
                // Returns true, so the key is consumed.
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    this.finish();
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                default:
                    handled = super.onKeyDown(keyCode, event);
            }
        }
        return handled;
    }

    /********** SUB CLASS COMPONENT CALLS ****************/

    /**
     * Get Details Pane Layout to use.
     * This is inflated into R.id.detail_frame,
     * or this can be zero to leave the details pane empty.
     *
     * @return zero or a layout resource id
     */
    protected abstract int getDetailsPaneLayout();

    /**
     * Get title text identifier.
     *
     * @return zero or a string resource identifier
     */
    protected abstract int getTitleTextId();

    /**
     * Get title icon drawable identifier.
     *
     * @return drawable resource identifier
     */
    protected abstract int getTitleIconId();

    // populate the details layout
    protected abstract void refreshDetailsPane();

} // end class
