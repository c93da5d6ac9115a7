package com.amazon.bueller.launcher.ui.carousel;

import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * Maintains a collection of decorations drawn on top of the image in the view.
 * Decorations are stored in a collection
 */
public class ViewDecorator {
    private boolean mInvalidated;

    // Reused bounds handed to each decoration while drawing
    private final Rect bounds;

    private final ArrayList<ViewDecoration> mDecorations;

    public ViewDecorator() {
        mInvalidated = false;
        bounds = new Rect();
        mDecorations = new ArrayList<ViewDecoration>();
    }

    /**
     * Adds a {@link ViewDecoration} to {@code mDecorations}.
     * NOTE: Decorations are drawn in the order in which they are registered
     * @param decoration {@link ViewDecoration} to add
     */
    public void addDecoration(ViewDecoration decoration) {
        mDecorations.add(decoration);
    }

    /**
     * Removes a {@link ViewDecoration} from {@code mDecorations}
     * @param decoration {@link ViewDecoration} to remove
     */
    public void removeDecoration(ViewDecoration decoration) {
        // Removes only the first occurrence of a decoration added more than once.
        if (mDecorations.contains(decoration)) {
            mDecorations.remove(decoration);
        }
    }

    /**
     * Removes all {@link ViewDecoration}s from {@code mDecorations}
     */
    public void clear() {
        mDecorations.clear();
    }

    /**
     * Gets all of the {@link ViewDecoration}s in this {@code ViewDecorator}
     * @return a {@link List} of {@link ViewDecoration}s comprising this ViewDecorator
     */
    public List<ViewDecoration> getDecorations() {
        // Returns the live list, so changes made through it affect drawing directly.
        return mDecorations;
    }

    /**
     * Calculates the total padding requirement of all the registered {@link ViewDecoration}s in this {@code ViewDecorator}
     * @param bounds The original {@link Rect}
     * @return the {@link Rect} with all of the contained {@link ViewDecoration} padding requirements satisfied (bounds is not modified)
     */
    public Rect getViewPadding(Rect bounds) {
        // The result is the union of the original bounds and every decoration's padded rect. With
        // no decorations it is a copy of bounds.
        Rect viewPadding = new Rect(bounds);
        int size = mDecorations.size();
        for (int i = 0; i < size; i++) {
            viewPadding.union(mDecorations.get(i).getViewPadding(bounds));
        }
        return viewPadding;
    }

    /**
     * Iterates through all the decorations and draws each within the provided bounds.
     * @param canvas the {@link Canvas} to draw on
     * @param bounds the {@link Rect} representing the {@link ViewDecoration}'s location
     */
    public void drawDecorations(Canvas canvas, Rect bounds) {
        //Set the default bounds to the model provided bounds.
        this.bounds.set(bounds);

        int size = mDecorations.size();
        for (int i = 0; i < size; i++) {
            ViewDecoration decoration = mDecorations.get(i);
            // Each decoration gets the shared rect and may change it; it is reset afterwards so
            // the next decoration starts from the original bounds.
            decoration.draw(canvas, this.bounds);

            // Set the invalidation boolean based on the cumulative nature
            // of all the ViewDecorations
            if (decoration.isDecorationInvalidated()) {
                mInvalidated = true;
            }

            // Reset the bounds at the end of each draw call
            this.bounds.set(bounds);
        }
    }

    /**
     * Checks if this {@link ViewDecorator} needs to be updated and
     * resets it to valid after the call.
     * @return true if it was invalidated, false otherwise
     */
    public boolean isInvalidated() {
        boolean invalidated = false;
        if (mInvalidated) {
            mInvalidated = false;
            invalidated = true;
        }
        return invalidated;
    }

    /**
     * Binds select amount for each {@link ViewDecoration} contained in this {@link ViewDecorator}
     * @param amount amount from 0 to 1 the item is selected
     * @return {@code true} for a state change in any of the registered {@link ViewDecoration} instances
     */
    public boolean setSelectAmount(float amount) {
        boolean invalidated = false;
        for (int i = 0; i < mDecorations.size(); i++) {
            // Uses |= rather than || so every decoration receives the amount, even after one has
            // already reported a change.
            invalidated |= mDecorations.get(i).setSelectAmount(amount);
        }
        return invalidated;
    }

}
