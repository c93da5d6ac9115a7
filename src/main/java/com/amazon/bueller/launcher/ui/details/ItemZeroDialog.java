/*
 * Builds the dialog from children already inflated from XML and fills them in by id: the setters
 * look up each slot, put in the caller's view or text, and hide a slot and its background when
 * given null. The getter hands out the box-art image so callers can load it themselves. When
 * inflation finishes, a fade-in is attached to the background dimmer. Because every method relies
 * on findViewById, calls made before the children exist get null views and throw on use.
 */
package com.amazon.bueller.launcher.ui.details;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazon.bueller.launcher.R;

/**
 * This Class will be responsible for updating all of the GUI for the Locker -> EDP transition.
 *
 */
public class ItemZeroDialog extends FrameLayout {

    /**
     * Each constructor only passes its arguments to FrameLayout, covering creation from code and
     * XML inflation with or without a default style.
     */
    public ItemZeroDialog(Context context)  {
        super(context);
    }

    public ItemZeroDialog(Context context, AttributeSet attrs)  {
        super(context, attrs);
    }

    public ItemZeroDialog(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * GETTERS -----------------------------------------------------------------------------------
     */

    public ImageView getBoxArt() {
        // Returns null if the inflated layout has no view with this id.
        return (ImageView) findViewById(R.id.image);
    }

    /**
     * SETTERS -----------------------------------------------------------------------------------
     */

    /**
     * Used for can't be downloaded, or cant sync or in amazon cloud
     */
    public void setPrimaryContent(View v) {
        FrameLayout primaryContentLayout = (FrameLayout) findViewById(R.id.primaryContent);
        View primaryContentBackground = findViewById(R.id.bkgPrimaryContent);

        // Clearing the slot first keeps at most one caller view in it, so repeated calls replace
        // content instead of stacking it.
        primaryContentLayout.removeAllViews();
        if (v != null) {
            primaryContentLayout.addView(v);
            primaryContentLayout.setVisibility(View.VISIBLE);
            primaryContentBackground.setVisibility(View.VISIBLE);
        } else {
            // GONE, not INVISIBLE, so the empty slot and its background take no layout space.
            primaryContentLayout.setVisibility(View.GONE);
            primaryContentBackground.setVisibility(View.GONE);
        }
    }

    /**
     * Typically cancel download buttons
     */
    public void setSecondaryContent(View v) {
        FrameLayout secondaryContentLayout = (FrameLayout) findViewById(R.id.secondaryContent);

        secondaryContentLayout.removeAllViews();
        if (v != null) {
            secondaryContentLayout.addView(v);
            secondaryContentLayout.setVisibility(View.VISIBLE);
        } else {
            secondaryContentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Used to update the banner
     */
    public void setBannerText(String title, String text) {
        View bannerTextBox = findViewById(R.id.banner_text_box);

        // The banner hides only when both strings are null; a title with null text shows the title
        // and hides the body line.
        if (title == null && text == null) {
            bannerTextBox.setVisibility(View.GONE);
        } else {

            bannerTextBox.setVisibility(View.VISIBLE);

            TextView titleAsTextView = (TextView)bannerTextBox.findViewById(R.id.banner_title);
            titleAsTextView.setText(title);

            if (text != null) {
                bannerTextBox.findViewById(R.id.banner_text).setVisibility(View.VISIBLE);
                TextView textAsTextView = (TextView) bannerTextBox.findViewById(R.id.banner_text);
                textAsTextView.setText(text);
            } else {
                bannerTextBox.findViewById(R.id.banner_text).setVisibility(View.GONE);
            }
        }
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        Animation backgroundFadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.settings_bg_fade_in);

        /* Animate in the dimmer in the background */
        View dimmerView = findViewById(R.id.background_dimmer);
        // setAnimation only attaches the fade, which runs when the dimmer is next drawn, unlike
        // startAnimation.
        dimmerView.setAnimation(backgroundFadeIn);

    }
}
