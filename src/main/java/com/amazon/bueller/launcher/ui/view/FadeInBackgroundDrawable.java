package com.amazon.bueller.launcher.ui.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.amazon.bueller.launcher.ui.animation.Arrive;
import com.amazon.bueller.launcher.util.Releasable;

/**
 * Simple Drawable that fades in the new background over the old background (which
 * can be a BitmapDrawable, TransitionDrawable, StateListDrawable, whatever).
 *
 * Also supports having a transparent overlay image, which will be drawn above the
 * new background image. The overlay fades in slightly faster than the background.
 */
public class FadeInBackgroundDrawable extends Drawable implements Releasable {
    // The overlay should fade in faster than the background. Make it
    // 25% faster by dividing the default fade in time by this fudge factor.
    private static final float OVERLAY_ANIMATION_SCALE_FACTOR = (1 / 0.75f) * 1000f;
    /**
     * Durations are in milliseconds but Arrive takes seconds. For example, 1000 ms gives 1.0 s for
     * the background and 1000 / 1333.3 = 0.75 s for the overlay.
     */
    private static final float BACKGROUND_ANIMATION_SCALE_FACTOR = 1000f;

    private final Drawable mFrom;
    private final Drawable mTo;
    private final Drawable mOverlay;

    private Arrive mFadeInBackgroundAnimation;
    private Arrive mFadeInOverlayAnimation;

    public FadeInBackgroundDrawable(final Drawable from, final Drawable to,
            final Drawable overlay, final int fadeInTimeMillis) {
        mFrom = from;
        mTo = to;
        mOverlay = overlay;

        // Both animations run from 0 to 1, and that value is scaled to an alpha from 0 to 255.
        mFadeInBackgroundAnimation = Arrive.transition(fadeInTimeMillis / BACKGROUND_ANIMATION_SCALE_FACTOR,
                0.0f, 1.0f, mFadeInBackgroundAnimation);
        // With no overlay, the overlay animation stays null and the overlay alpha helper falls
        // back to 255.
        if (mOverlay != null) {
            mFadeInOverlayAnimation = Arrive.transition(fadeInTimeMillis / OVERLAY_ANIMATION_SCALE_FACTOR,
                    0.0f, 1.0f, mFadeInOverlayAnimation);
        }
    }

    private int getFadeInBackgroundAlpha() {
        // Once the animation has been released it is null, so the new background draws fully
        // opaque.
        return (mFadeInBackgroundAnimation != null) ?
                (int) (mFadeInBackgroundAnimation.update() * 255) : 255;
    }

    private int getFadeInOverlayAlpha() {
        return (mFadeInOverlayAnimation != null) ? (int) (mFadeInOverlayAnimation.update() * 255) : 255;
    }

    @Override
    public void draw(final Canvas canvas) {
        // Finished animations are released before drawing, so from then on the alpha helpers
        // return 255.
        if (mFadeInBackgroundAnimation != null && mFadeInBackgroundAnimation.isComplete()) {
            mFadeInBackgroundAnimation.release();
            mFadeInBackgroundAnimation = null;
        }
        if (mFadeInOverlayAnimation != null && mFadeInOverlayAnimation.isComplete()) {
            mFadeInOverlayAnimation.release();
            mFadeInOverlayAnimation = null;
        }

        // The old background is drawn only while the fade is still running. Afterwards only the
        // new background and the overlay are painted.
        if (mFadeInBackgroundAnimation != null && !mFadeInBackgroundAnimation.isComplete()) {
            mFrom.setBounds(getBounds());
            mFrom.draw(canvas);
        }
        mTo.setBounds(getBounds());
        mTo.setAlpha(getFadeInBackgroundAlpha());
        mTo.draw(canvas);
        if (mOverlay != null) {
            mOverlay.setBounds(getBounds());
            mOverlay.setAlpha(getFadeInOverlayAlpha());
            mOverlay.draw(canvas);
        }

        // Redraws are requested only while the background animation runs. The overlay finishes
        // first, so its fade is also covered by these frames.
        if (mFadeInBackgroundAnimation != null && !mFadeInBackgroundAnimation.isComplete()) {
            invalidateSelf();
        }
    }

    @Override
    public void setAlpha(final int alpha) {
        // No-op. Always keep full alpha. Alpha of the children is
        // controlled individually, rather than just setting our own alpha.
    }

    @Override
    public void setColorFilter(final ColorFilter colorFilter) {
        // no-op
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Starts the fade in animation.
     */
    public void startFadeIn() {
        // Triggers a draw. The animations were already created in the constructor, and each draw
        // advances them.
        invalidateSelf();
    }

    @Override
    public void release() {
        if (mFadeInBackgroundAnimation != null) {
            mFadeInBackgroundAnimation.release();
            mFadeInBackgroundAnimation = null;
        }
        if (mFadeInOverlayAnimation != null) {
            mFadeInOverlayAnimation.release();
            mFadeInOverlayAnimation = null;
        }
    }
}
