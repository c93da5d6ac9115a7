/*
 * A text view that shows a moving shimmer only while it is selected and its window has focus. It
 * uses the shared view returned by FocusedShimmerView.getInstance. Selection and focus changes
 * start and stop the shimmer. draw paints the shimmer over the text and invalidates again, so
 * frames keep coming until either condition is lost.
 */
package com.amazon.bueller.launcher.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.amazon.bueller.launcher.ui.graphics.FocusedShimmerGradient;

public class TombstoneView extends FontableTextView {

    public TombstoneView(final Context context) {
        super(context);
    }

    public TombstoneView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public TombstoneView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setupAndPlayAnimation() {
        FocusedShimmerGradient.checkEnabled();

        FocusedShimmerView shimmerView = FocusedShimmerView.getInstance(this.getContext());

        // The shimmer is laid out to this view's bounds and started only when both conditions
        // hold; otherwise only a redraw is requested.
        if ((isSelected()) && (hasWindowFocus())) {
            shimmerView.attemptLayout(0, 0, getWidth(), getHeight());

            float shimmerAngle = 45.0f;
            float shimmerWidth = 330.0f;
            float shimmerAlpha = 27.0f;
            float animationSpeed = 450.0f;

            shimmerView.setupAndPlayAnimation(this, shimmerAngle, shimmerWidth, shimmerAlpha, animationSpeed);
        }

        invalidate();
    }

    public void stopAnimation() {
        FocusedShimmerView shimmerView = FocusedShimmerView.getInstance(getContext());

        // The shimmer view is shared, so it is stopped only when this tombstone owns it; a
        // deselected neighbour cannot stop another tombstone's shimmer.
        if (shimmerView.getParentView() == this) {
            shimmerView.stopAnimation();
        }
    }

    @Override
    public void setSelected(final boolean selected) {
        boolean wasSelected = isSelected();
        super.setSelected(selected);

        // Only real transitions act, so calling setSelected(true) twice does not restart the
        // animation.
        if (!wasSelected && selected) {
            setupAndPlayAnimation();
        } else if (wasSelected && !selected) {
            stopAnimation();
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        // Losing focus or being unselected both stop the shimmer.
        if (hasWindowFocus && isSelected()) {
            setupAndPlayAnimation();
        } else {
            stopAnimation();
        }
    }

    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);

        FocusedShimmerView shimmerView = FocusedShimmerView.getInstance(getContext());

        if (isSelected() && (hasWindowFocus()) && FocusedShimmerGradient.isEnabled()) {
            shimmerView.draw(canvas);
            // Invalidating inside draw requests the next frame, keeping the shimmer moving while
            // selected, focused and enabled.
            invalidate();
        }
    }
}
