package com.amazon.bueller.launcher.ui.details;

import android.view.View;

/**
 * The view holder for the Details page.  Holds a reference to the
 * top-level view.  When Details views are inflated, they should expect
 * their DetailsViewHolder to already be configured with
 * "viewContainer" initialized.
 *
 */
public class DetailsViewHolder {
    /**
     * This is true only when the container exists, is VISIBLE, and has alpha above 0, so a fully
     * faded view counts as hidden.
     */
    public boolean isVisible() {
        return (viewContainer != null) && (viewContainer.getAlpha() > 0.0f)
                && (viewContainer.getVisibility() == View.VISIBLE);
    }

    public View viewContainer;
}
