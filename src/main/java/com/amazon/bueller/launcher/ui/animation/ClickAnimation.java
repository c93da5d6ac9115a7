/*
 * Plays a bounce animation on a view and, while it runs, fades an optional nine-patch background
 * in during a down phase and out during an up phase. start() launches the view animation, whose
 * start callback begins the down phase and schedules the switch to up after the down duration. Its
 * end callback clears the phase, cancels any pending switch and posts the listener call. The
 * owning view must call onDraw from its own drawing so the background is painted and redraws
 * continue while a phase is active.
 */
package com.amazon.bueller.launcher.ui.animation;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;

import com.amazon.bueller.launcher.R;

public class ClickAnimation {

    public interface Listener {
        public void onClickFinished(View v);
    }

    private final View mView;
    private final Animation mAnimation;
    private final int mDownDuration;
    private final int mUpDuration;

    /**
     * 0 means idle, 1 the down (fade-in) phase, -1 the up (fade-out) phase; any nonzero value
     * makes start() refuse and lets onDraw paint.
     */
    private int mDirection = 0;
    private long mStart = 0;
    private long mDuration = 0;
    private Listener mListener = null;

    private NinePatchDrawable mBackground = null;

    public ClickAnimation(View view, AttributeSet attrs) {
        Context context = view.getContext();
        Resources res = view.getResources();
        mView = view;
        mAnimation = AnimationUtils.loadAnimation(context, R.anim.click_bounce_animation);
        mDownDuration = res.getInteger(R.integer.click_down_duration_ms);
        mUpDuration = res.getInteger(R.integer.click_up_duration_ms);

        // Augmented Attributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ClickAnimation);
        // -1 is returned when the attribute is absent, and any id that is not positive clears the
        // background.
        setClickBackgroundResourceId(a.getResourceId(R.styleable.ClickAnimation_click_background, -1));
        a.recycle();
    }

    /**
     * Sets the background drawable to display when the view is clicked.
     */
    public void setClickBackground(NinePatchDrawable drawable) {
        mBackground = drawable;
    }

    public void setClickBackgroundResourceId(int resId) {
        if (resId > 0) {
            // The cast requires the resource to be a nine-patch; any other drawable type throws
            // ClassCastException here.
            setClickBackground((NinePatchDrawable) mView.getResources().getDrawable(resId));
        } else {
            setClickBackground(null);
        }
    }

    /**
     * Start the click animation on a view.
     */
    public boolean start(Listener listener) {
        // Can only click if not in the middle of another animation.
        if (mDirection == 0) {
            mListener = listener;

            if (mAnimation != null) {
                // Reset so the same animation object restarts from its beginning on every click.
                mAnimation.reset();
                mAnimation.setAnimationListener(mAnimationListener);
                mView.startAnimation(mAnimation);
                return true;
            }
        }

        // A click already in progress is not restarted, and its listener is kept.
        return false;
    }

    public void onDraw(Canvas canvas) {
        if (mBackground != null && mDirection != 0) {
            long elapsed = System.currentTimeMillis() - mStart;
            // Clamps progress at the end of the phase, e.g. with a 100 ms down duration and 150 ms
            // elapsed, timeInterp is 1.
            elapsed = Math.min(elapsed, mDuration);
            float timeInterp = (float) elapsed / mDuration;

            // If we are going up (out), then reverse the time interpolation.
            if (mDirection < 0) {
                // Running progress backwards makes the up phase fade out along the same curve the
                // down phase used.
                timeInterp = 1.0f - timeInterp;
            }

            float boundsInterp = mAnimation.getInterpolator().getInterpolation(timeInterp);
            // For example, boundsInterp 0.5 gives alpha 127, and a curve value at or below 0 skips
            // drawing.
            int alpha = (int) ((255.0f * boundsInterp));

            if (alpha > 0) {
                mBackground.setAlpha((int) (255f * boundsInterp));
                mBackground.setBounds(canvas.getClipBounds());
                mBackground.draw(canvas);
            }

            // Keeps requesting frames until onAnimationEnd sets the direction back to 0.
            mView.invalidate();
        }
    }

    private void onStartDown() {
        mDirection = 1;
        mDuration = mDownDuration;
        mStart = System.currentTimeMillis();

        // onStartUp is posted to the view and runs on the view's thread after the down duration.
        mView.removeCallbacks(mUpRunnable);
        // Removing first keeps a single pending switch to the up phase.
        mView.postDelayed(mUpRunnable, mDuration);
    }

    private final Runnable mUpRunnable = new Runnable() {
        public void run() {
            onStartUp();
        }
    };

    private void onStartUp() {
        mDirection = -1;
        mDuration = mUpDuration;
        mStart = System.currentTimeMillis();
    }

    private void onFinished() {
        if (mListener != null) {
            mListener.onClickFinished(mView);
        }
    }

    private final AnimationListener mAnimationListener = new AnimationListener() {
        public void onAnimationEnd(Animation animation) {
            // If the bounce ends before the down duration, the pending switch is dropped and the
            // background stops drawing at once.
            mView.removeCallbacks(mUpRunnable);
            mDirection = 0;
            mView.post(new Runnable() {
                public void run() {
                    onFinished();
                }
            });
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
            // The down phase is timed from when the view actually begins animating, not from the
            // call to start().
            onStartDown();
        }
    };
}
