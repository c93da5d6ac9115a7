package com.amazon.bueller.launcher.ui.carousel;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.amazon.bueller.launcher.util.Releasable;

/**
 * A ViewDecoration can add an overlay to a view inside of a carousel
 */
public abstract class ViewDecoration implements Releasable {
    private boolean mInvalidated = false;

    @Override
    public void release() {
        // Default is no-op
    }

    /**
     * Calculates any additional padding required by this decoration.
     * @param bounds the initial bounds without this decoration
     * @return a {@link Rect} containing the bounds with any additional padding required by this decoration (NOT relative to parent)
     */
    public abstract Rect getViewPadding(Rect bounds);

    /**
     * Signals that this {@link ViewDecoration} requires an update.
     */
    public void invalidate() {
        mInvalidated = true;
    }

    /**
     * Signals whether this {@link ViewDecoration} {@code isInvalidated} and resets that state to valid.
     * @return true if this {@link ViewDecoration} was previously marked invalid
     */
    public boolean isDecorationInvalidated() {
        boolean invalidated = false;
        if (mInvalidated) {
            invalidated = true;
            mInvalidated = false;
        }
        return invalidated;
    }

    /**
     * Any state change associated with the amount this item is selected should go here
     * @param selectedAmount amount from 0 to 1 where an amount of 1 is fully in the center of carousel.
     * @return {@code true} if a state change has caused invalidation
     */
    public boolean setSelectAmount(float selectedAmount) {
        // The default has no select-dependent state and never invalidates.
        return false;
    }

    /**
     * Add any drawing functionality to this method
     * @param canvas the {@link Canvas} to draw on
     * @param bounds the {@link Rect} representing the {@link ViewDecoration}'s location
     */
    public abstract void draw(Canvas canvas, Rect bounds);
}
