package com.amazon.bueller.launcher.ui.details;

import android.content.Context;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.bueller.launcher.R;
import com.amazon.bueller.launcher.ui.graphics.FocusedShimmerGradient;

/**
 * This class provides gradients to the textviews inside the list on the
 * details leftcolumn when the list has focus and when it doesn't have focus
 *
 */
public class DetailsMenuOptionListView extends ListView
{
    /*
     * Tag for logging
     */
    private static final String TAG = "DetailsMenuOptionListView";

    /*
     * We only have to get the colors once
     */
    private static boolean sColorsLoaded = false;

    /*
     * Colors
     */
    private static int mDefaultGradientTop;
    /**
     * The colors are static and shared by every instance, so they hold whatever the first
     * constructed list read from its context's resources.
     */
    private static int mDefaultGradientBottom;
    private static int mFocusGradientTop;
    private static int mFocusGradientBottom;
    private static int mSelectedColorTop;
    private static int mSelectedColorBottom;

    /**
     * Remembered so the next selection can put this view back to the default gradient; it stays
     * null until the first onItemSelected call.
     */
    private TextView mPreviouslySelectedView = null;

    /**
     * Constructs a new DetailsMenuOptionListView, initializes the gradient colors
     */
    public DetailsMenuOptionListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        /* only get the colors once */
        if (!sColorsLoaded) {

            /* Default gradient colors */
            mDefaultGradientTop = context.getResources()
                    .getColor(R.color.details_page_menu_default_gradient_top);
            mDefaultGradientBottom = context.getResources()
                    .getColor(R.color.details_page_menu_default_gradient_bottom);

            /* Colors for the selected item while the list is focused */
            mFocusGradientTop = context.getResources()
                    .getColor(R.color.details_page_menu_focus_gradient_top);
            mFocusGradientBottom = context.getResources()
                    .getColor(R.color.details_page_menu_focus_gradient_bottom);

            /* Colors for not focused but selected */
            mSelectedColorTop = context.getResources()
                    .getColor(R.color.details_page_menu_selected_top);
            mSelectedColorBottom = context.getResources()
                    .getColor(R.color.details_page_menu_selected_bottom);

            /* Colors are loaded, skip this for later instances */
            sColorsLoaded = true;
        }
    }


    /**
     * Called when focus changes, changes color for focus vs no focus
     */
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        // The previously focused rect is not passed on, so the list does not use it to choose
        // which item gets selected when focus arrives.
        super.onFocusChanged(gainFocus, direction, null);
        TextView selectedView = (TextView) getSelectedView();
        if (selectedView != null) {
            // The focused look needs both view focus and window focus; losing either one drops the
            // item to the plain selected look.
            if (gainFocus && hasWindowFocus()) {
                setFocused(selectedView);
            } else {
                setSelected(selectedView);
            }
        }
    }

    /**
     * Changes the chosen views color
     */
    public void onItemSelected(View selectedView) {
        // The old item is reset before the new one is styled, so when the same view is selected
        // again it still ends up highlighted.
        if (mPreviouslySelectedView != null) {
            setDefault(mPreviouslySelectedView);
        }
        // This cast assumes every row is a TextView, which DetailsTabAdapter provides by inflating
        // its rows as TextViews.
        TextView selectedTextView = (TextView) selectedView;
        if(hasFocus() && hasWindowFocus()) {
            setFocused(selectedTextView);
        }
        else {
            setSelected(selectedTextView);
        }
        mPreviouslySelectedView = selectedTextView;
    }

    /**
     * change the textview color to focused, adds shimmer effect as well
     */
    private static void setFocused(TextView view) {

        if (view != null) {
            // The gradient runs vertically from y 0 to the text size in pixels, so with 30px text
            // the top color sits at the glyph top and the bottom color at 30px; CLAMP keeps the
            // bottom color below that.
            Shader gradientTextLinear = new LinearGradient(
                    0.0f, 0.0f, 0.0f,
                    view.getPaint().getTextSize(),
                    new int [] {mFocusGradientTop, mFocusGradientBottom},
                    new float [] {0, 1},
                    Shader.TileMode.CLAMP);

            FocusedShimmerGradient shimmerGradient = FocusedShimmerGradient.getShimmerGradient();

            // The shimmer is added only when a shared shimmer gradient exists; without one the
            // item gets the static focus gradient alone.
            if(shimmerGradient != null && shimmerGradient.getGradient() != null) {
                shimmerGradient.setupAndPlayAnimation(view, 25.0f, 100.0f, 64.0f, 250.0f, view.getLeft(), view.getTop());
                // ADD mode sums the shimmer colors onto the base gradient, so the shimmer can only
                // brighten the text.
                gradientTextLinear = new ComposeShader(gradientTextLinear,
                        shimmerGradient.getGradient(), PorterDuff.Mode.ADD);
                // The layer type is switched away from the default while the composed shader is in
                // use.
                view.setLayerType(View.LAYER_TYPE_SOFTWARE, view.getPaint());    // any layertype different from default.
            }

            // The shadow is removed so it does not draw under the gradient text.
            view.getPaint().clearShadowLayer();
            view.getPaint().setShader(gradientTextLinear);
            view.invalidate();
        }
        else {
            Log.w(TAG, "Unable to set focus on null TextView");
        }

    }

    /**
     * Change the textview color to selected, but not focused
     */
    private static void setSelected(TextView view) {
        if (view != null) {
            // This is the same vertical gradient as the focused state, without any shimmer.
            LinearGradient gradientTextLinear = new LinearGradient(
                    0.0f, 0.0f, 0.0f,
                    view.getPaint().getTextSize(),
                    new int [] {mSelectedColorTop, mSelectedColorBottom},
                    new float [] {0, 1},
                    Shader.TileMode.CLAMP);

            view.getPaint().clearShadowLayer();
            view.getPaint().setShader(gradientTextLinear);
            view.invalidate();
        }
        else {
            Log.w(TAG, "Unable to set selection on null TextView");
        }
    }

    /**
     * Change the textview color to clear, not focused or selected
     */
    private static void setDefault(TextView view) {
        if (view != null) {
            // Rows return to the default gradient, which uses the same colors DetailsTabAdapter
            // applies when it first builds a row.
            LinearGradient gradientTextLinear = new LinearGradient(
                    0.0f, 0.0f, 0.0f,
                    view.getPaint().getTextSize(),
                    new int [] {mDefaultGradientTop, mDefaultGradientBottom},
                    new float [] {0, 1},
                    Shader.TileMode.CLAMP);

            view.getPaint().clearShadowLayer();
            view.getPaint().setShader(gradientTextLinear);
            view.invalidate();
        }
        else {
            Log.w(TAG, "Unable to set defaults on null TextView.");
        }
    }

}
