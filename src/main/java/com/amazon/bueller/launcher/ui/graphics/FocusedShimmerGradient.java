/*
 * Draws a diagonal band of white light that sweeps across a view. A horizontal LinearGradient,
 * whose colour stops follow a Gaussian alpha curve, is rotated and slid along by an endlessly
 * repeating animator. One shared instance is handed out, and only while a system property enables
 * it. setupAndPlayAnimation sizes the sweep for a view and starts it, and each animation frame
 * rebuilds the shader matrix and asks the view to redraw. getGradient and getAlpha expose the
 * current shader and its fade.
 */
package com.amazon.bueller.launcher.ui.graphics;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.os.SystemProperties;
import android.view.View;

import com.amazon.bueller.launcher.ui.animation.DecelerateAccelerateInterpolator;

import java.util.concurrent.atomic.AtomicBoolean;

public class FocusedShimmerGradient {
    /**
     * Number of gradient colour stops; index 32 is the brightest.
     */
    private static final int sGaussianNumControlPoints = 64;
    /**
     * Divisor in the Gaussian exponent; larger values widen the bright part of the band.
     */
    private static final float sGaussianWidth = 190.0f;
    private static final float sInflectionPoint = 0.142f;

    /**
     * Fraction of the view width after which getAlpha starts fading the band out.
     */
    private static final float sFadeStartPercentage = 0.22f;
    private static final float sFadeSpeedModifier = 1.6f;

    private static final String SHIMMER_ANIMATION_ENABLED_PROP  = "launcher.focusAnimationEnable";

    private float mTheta;
    private float mTopEdgeWidth;
    private float mRightEdgeHeight;
    private float mGlowWidth;

    private final AnimatorSet mAnimations = new AnimatorSet();
    private final ObjectAnimator mTranslationAnimator;

    private LinearGradient mGradient = null;
    private final Matrix mMatrix = new Matrix();

    private float mFadeStartPos = 0f;
    private float mAverageSpeed;
    private float mMaxAlpha = 25.0f;

    private final int [] mAlphaGaussian;

    private float mLeftCanvasPadding = 0.0f;
    private float mTopCanvasPadding = 0.0f;
    private float mXTranslation = 0.0f;
    private View mAttachedView = null;

    static {
        // Re-reads the enable property whenever system properties change.
        SystemProperties.addChangeCallback(new Runnable() {
            @Override
            public void run() {
                checkEnabled();
            }
        });
    }

    /**
     * Shared instance with glow width 400, 45 degrees, peak alpha 21 and speed 100 units per
     * second, attached to no view until setupAndPlayAnimation.
     */
    private static final FocusedShimmerGradient sShimmerGradient = new FocusedShimmerGradient(400.0f, 45.0f, 21.0f, 100.0f, null);
    private static final AtomicBoolean sEnabled = new AtomicBoolean(true);

    private FocusedShimmerGradient(float glowWidth, float angleDegrees, float maxAlpha, float averageSpeed, View attachedView) {
        mTheta = angleDegrees;
        mGlowWidth = glowWidth;
        mAttachedView = attachedView;
        mAverageSpeed = averageSpeed;
        mMaxAlpha = maxAlpha;

        // The property name makes the animator call setXTranslation; it restarts from the
        // beginning forever.
        mTranslationAnimator = ObjectAnimator.ofFloat(this, "XTranslation", 0.0f, 1.0f);
        mTranslationAnimator.setRepeatMode(ObjectAnimator.RESTART);
        mTranslationAnimator.setRepeatCount(ObjectAnimator.INFINITE);

        mTranslationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setupGradientMatrix();
                // The matrix follows every frame, but the view is only redrawn while the feature
                // is enabled.
                if (mAttachedView != null && isEnabled()) {
                    mAttachedView.postInvalidateOnAnimation();
                }
            }
        });

        mAnimations.play(mTranslationAnimator);
        mAnimations.setInterpolator(new DecelerateAccelerateInterpolator(sInflectionPoint));
        mAlphaGaussian = new int[sGaussianNumControlPoints];
        setupColorGaussian(mMaxAlpha);

        mGradient = new LinearGradient(0.0f, 0.0f, mGlowWidth, 0.0f, mAlphaGaussian, null, Shader.TileMode.CLAMP);
        checkEnabled();
    }

    public static FocusedShimmerGradient getShimmerGradient() {
        // Returns null when disabled, so callers must check before use.
        return (sEnabled.get() ? sShimmerGradient : null);
    }

    public static boolean isEnabled() {
        return sEnabled.get();
    }

    public static void checkEnabled() {
        boolean prop = SystemProperties.getBoolean(SHIMMER_ANIMATION_ENABLED_PROP, true);
        // The constructor of sShimmerGradient calls this before sEnabled, declared after it, is
        // assigned; this check skips the set then, and sEnabled is afterwards created as true.
        if (sEnabled != null) {
            sEnabled.set(prop);
        }
    }

    public void setupAndPlayAnimation(View attachedView, float angleDegrees, float glowWidth, float maxAlpha, float averageSpeed, float leftCanvasPadding, float topCanvasPadding) {
        checkEnabled();

        mAnimations.cancel();

        mTheta = angleDegrees;
        mAverageSpeed = averageSpeed;

        mLeftCanvasPadding = leftCanvasPadding;
        mTopCanvasPadding = topCanvasPadding;

        // Must run before mMaxAlpha is updated below, because both tests compare against the old
        // value.
        if (mMaxAlpha != maxAlpha) {
            setupColorGaussian(maxAlpha);
        }

        if (mGlowWidth != glowWidth || mMaxAlpha != maxAlpha) {
            mGlowWidth = glowWidth;
            mMaxAlpha = maxAlpha;
            mGradient = new LinearGradient(0.0f, 0.0f, mGlowWidth, 0.0f, mAlphaGaussian, null, Shader.TileMode.CLAMP);
        }

        final float fwidth = attachedView.getWidth();
        final float fheight = attachedView.getHeight();

        mAttachedView = attachedView;

        // Example: a 200-wide view starts fading once the band passes x 44.
        mFadeStartPos = fwidth * sFadeStartPercentage;

        // Grab rotation in radians
        final float thetaRad = (float) Math.toRadians(mTheta);

        // Wider than mGlowWidth because we need the diagonal
        mTopEdgeWidth = (float) (mGlowWidth / Math.cos(thetaRad));
        // Horizontal travel until the band clears the bottom-right corner: for a 200x100 view at
        // 45 degrees, 200 + 100/1 = 300.
        float distance = fwidth + fheight / (float) Math.tan(thetaRad);

        // Seconds, at least one; with glow width 400 the top edge is 400/cos45 ≈ 565.7, so (565.7
        // + 300) / 100 ≈ 8.66 s, set below as 8656 ms.
        float duration = Math.max((mTopEdgeWidth + distance) / mAverageSpeed, 1.0f);

        // Start at beginning (just left of the view)
        mXTranslation = -mTopEdgeWidth;
        setupGradientMatrix();

        mTranslationAnimator.setFloatValues(-mTopEdgeWidth, distance);
        mTranslationAnimator.setDuration((long) (1000.0f * duration));
        mTranslationAnimator.setStartDelay(30);

        // Chop off the sin to get the right side height
        mRightEdgeHeight = (float) (mGlowWidth / Math.sin(thetaRad));
        startAnimation();
    }

    private void setupColorGaussian(float maxAlpha) {
        for (int i = 0; i < sGaussianNumControlPoints; i++) {
            double newI = i - (sGaussianNumControlPoints / 2);
            double y = maxAlpha * Math.exp(-(newI * newI) / sGaussianWidth);
            // Each stop is white with a Gaussian alpha in the top byte: at the centre, i 32, alpha
            // is maxAlpha, e.g. 21; at i 42 it is 21 * exp(-100/190) ≈ 12.
            mAlphaGaussian[i] = 0xFFFFFF + (((int) y) << 24);
        }

        // Clamp the edges to aid smoothening
        mAlphaGaussian[0] = 0x000000;
        mAlphaGaussian[sGaussianNumControlPoints - 1] = 0x000000;
    }

    /**
     * Needs an attached view, so the shared instance must first go through setupAndPlayAnimation.
     */
    public void startAnimation() {
        // Start at beginning
        setXTranslation(-mTopEdgeWidth);
        setupGradientMatrix();
        mAnimations.start();
        mAttachedView.postInvalidateOnAnimation();
    }

    /**
     * Cancels and parks the band just left of the view, without requesting a redraw.
     */
    public void stopAnimation() {
        mAnimations.cancel();

        setXTranslation(-mTopEdgeWidth);
        setupGradientMatrix();
    }

    /**
     * Rotates the horizontal gradient by mTheta degrees, then shifts it by the current translation
     * plus the canvas padding.
     */
    private void setupGradientMatrix() {
        mGradient.getLocalMatrix(mMatrix);
        mMatrix.setRotate(mTheta);
        mMatrix.postTranslate(mXTranslation + mLeftCanvasPadding, mTopCanvasPadding);
        mGradient.setLocalMatrix(mMatrix);
    }

    /**
     * Opaque until the band passes mFadeStartPos, then linear down to 0: with fade start 44 and
     * speed 100, x 94 gives 1 - 1.6*50/100 = 0.2, and x 106.5 or beyond gives 0.
     */
    public float getAlpha() {
        float alpha = 1.0f;
        if (mXTranslation > mFadeStartPos) {
            alpha = sFadeSpeedModifier * (mXTranslation - mFadeStartPos) / mAverageSpeed;
            alpha = Math.min(Math.max(1.0f - alpha, 0.0f), 1.0f);
        }
        return alpha;
    }

    public View getAttachedView() {
        return mAttachedView;
    }

    public void setXTranslation(float xTranslation) {
        mXTranslation = xTranslation;
    }

    public float getXTranslation() {
        return mXTranslation;
    }

    public float getTopEdgeWidth() {
        return mTopEdgeWidth;
    }

    public float getRightEdgeHeight() {
        return mRightEdgeHeight;
    }

    public Shader getGradient() {
        return mGradient;
    }
}
