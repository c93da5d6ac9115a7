/*
 * A button that takes its font from an XML attribute or a text appearance and routes each click
 * through a click animation before the real click is dispatched. When first attached, it adds two
 * shadow image views to its parent as siblings. Its own onLayout places them around its bounds.
 * Focus, visibility and drawable-state changes switch between the two shadows and start or stop a
 * shimmer overlay shared through FocusedShimmerView. While the button is highlighted and its
 * window has focus, onDraw paints that shimmer and requests another frame.
 */
package com.amazon.bueller.launcher.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ImageView;

import com.amazon.bueller.launcher.R;
import com.amazon.bueller.launcher.ui.animation.ClickAnimation;
import com.amazon.bueller.launcher.ui.graphics.FocusedShimmerGradient;
import com.amazon.bueller.launcher.util.FontUtils;

/**
 * Implements the click listener so the click animation can report its end, which is when the real
 * click is dispatched.
 */
public class FontableButton extends Button implements ClickAnimation.Listener {

    /**
     * Both shadows stay null until onAttachedToWindow creates them, so every use below checks for
     * null first.
     */
    private ShadowImageView mSelectedShadow = null;
    private ShadowImageView mDefaultShadow = null;

    private final ClickAnimation mClickAnimation;

    public FontableButton(final Context context) {
        super(context);
        // No attribute set exists for a button built in code, so the animation gets null and no
        // font is applied here.
        mClickAnimation = new ClickAnimation(this, null);
    }

    public FontableButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mClickAnimation = new ClickAnimation(this, attrs);
        setTypefaceFromAttr(attrs);
    }

    public FontableButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        mClickAnimation = new ClickAnimation(this, attrs);
        setTypefaceFromAttr(attrs);
    }

    private void setTypefaceFromAttr(final AttributeSet attrs) {
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.FontableButton);
        setFont(a);
        // The array is not touched after setFont, so it is returned to the pool at once.
        a.recycle();
    }

    private void setFont(final TypedArray a) {
        // -1 is passed on to FontUtils when the typeface attribute is absent.
        final int typefaceValue = a.getInt(R.styleable.FontableButton_font, -1);
        // Skipped in the layout editor preview, where the button keeps its default typeface.
        if (!isInEditMode()) {
            FontUtils.setFont(this, typefaceValue);
        }
    }

    /**
     * Set the background the button shows during its click animation.
     */
    public void setClickBackground(NinePatchDrawable drawable) {
        mClickAnimation.setClickBackground(drawable);
    }

    @Override
    public void setTextAppearance(Context context, int resid) {
        super.setTextAppearance(context, resid);

        // Rereads the font attribute from the style resource, so applying a text appearance can
        // also change the typeface.
        final TypedArray a = getContext().obtainStyledAttributes(resid, R.styleable.FontableButton);
        setFont(a);
        a.recycle();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The click animation is painted before the button itself, so the text and background draw
        // on top of it.
        mClickAnimation.onDraw(canvas);
        super.onDraw(canvas);
        // The condition matches the one in updateShadowVisibility. postInvalidateOnAnimation asks
        // for the next frame, so the shimmer keeps moving only while all three conditions hold.
        // Once one fails, no further redraw is requested.
        if ((isFocused() || isSelected() || isActivated()) &&
                FocusedShimmerGradient.isEnabled() &&
                hasWindowFocus()) {
            FocusedShimmerView.getInstance(getContext()).draw(canvas);
            postInvalidateOnAnimation();
        }
    }

    /**
     * Creates the selected and default shadow views once and adds them to the parent.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The null check creates and adds the shadows only once, even if the button is detached
        // and attached again. If the parent is not a ViewGroup, the shadows exist but are never
        // added to any hierarchy.
        if (mSelectedShadow == null) {
            mSelectedShadow = new ShadowImageView(getContext());
            mSelectedShadow.setImageResource(R.drawable.box_art_shadow_browse_focused);
            // The starting visibility matches the unhighlighted state: selected shadow hidden,
            // default shadow shown.
            mSelectedShadow.setVisibility(GONE);
            mSelectedShadow.setScaleType(ImageView.ScaleType.FIT_XY);

            mDefaultShadow = new ShadowImageView(getContext());
            mDefaultShadow.setImageResource(R.drawable.ds_default_button);
            mDefaultShadow.setVisibility(VISIBLE);
            mDefaultShadow.setScaleType(ImageView.ScaleType.FIT_XY);

            ViewParent myParent = getParent();
            if (myParent instanceof ViewGroup) {
                ((ViewGroup) myParent).addView(mSelectedShadow);
                ((ViewGroup) myParent).addView(mDefaultShadow);
            }
        }
    }

    @Override
    protected void onLayout(
            final boolean changed,
            final int left,
            final int top,
            final int right,
            final int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // onLayout's bounds are the button's position in its parent, which is the same space the
        // sibling shadows use. For a button at 100,50,300,110 with a padding of 10px, the shadow
        // gets 90,40,310,120. getDimension returns pixels as a float, and the cast truncates them.
        if (mSelectedShadow != null) {
            final int shadowPadding =  (int)getResources().
                    getDimension(R.dimen.fontable_button_shadow_padding_selected);
            mSelectedShadow.doLayout(
                    left - shadowPadding,
                    top - shadowPadding,
                    right + shadowPadding,
                    bottom + shadowPadding);
            // Moves the selected shadow to the end of the parent's child list on each layout, so
            // it draws above its siblings.
            mSelectedShadow.bringToFront();
        }

        if (mDefaultShadow != null) {
            final int shadowPadding =  (int)getResources().
                    getDimension(R.dimen.fontable_button_shadow_padding_default);
            mDefaultShadow.doLayout(
                    left - shadowPadding,
                    top - shadowPadding,
                    right + shadowPadding,
                    bottom + shadowPadding);
        }
    }

    /**
     * Handles three cases: a hidden button hides both shadows, a highlighted button shows the
     * selected shadow, and otherwise the default shadow is shown. The shimmer is stopped in every
     * path except a highlighted button whose window has focus.
     */
    private void updateShadowVisibility() {
        boolean animate = false;
        if (getVisibility() != View.VISIBLE) {
            if (mSelectedShadow != null) {
                mSelectedShadow.setVisibility(GONE);
            }
            if (mDefaultShadow != null) {
                mDefaultShadow.setVisibility(GONE);
            }
        } else if (isFocused() || isSelected() || isActivated()) {
            if (mSelectedShadow != null) {
                mSelectedShadow.setVisibility(VISIBLE);
            }
            if (mDefaultShadow != null) {
                mDefaultShadow.setVisibility(GONE);
            }
            if (hasWindowFocus()) {
                // If we have focus, then setup the animation
                setupShimmerAnimation();
                animate = true;
            }
        } else {
            if (mSelectedShadow != null) {
                mSelectedShadow.setVisibility(GONE);
            }
            if (mDefaultShadow != null) {
                mDefaultShadow.setVisibility(VISIBLE);
            }
        }
        if (!animate) {
            stopShimmerAnimation();
        }
    }

    /**
     * setupShimmerAnimation sizes the shimmer from getWidth and getHeight. The first layout that
     * gives the button a real width restarts the shimmer for a button that was already highlighted
     * before it had any size.
     */
    @Override
    public void layout(int l, int t, int r, int b) {
        int oldWidth = getWidth();
        super.layout(l, t, r, b);
        int newWidth = getWidth();
        if (oldWidth == 0 && newWidth != 0) {
            if (isFocused() || isSelected() || isActivated()) {
                setupShimmerAnimation();
            }
        }
    }

    /**
     * The shimmer view comes from getInstance and is laid out to this button's size. It is played
     * with this button passed as its owner, which is what stopShimmerAnimation checks before
     * stopping it.
     */
    private void setupShimmerAnimation() {
        final FocusedShimmerView focusedShimmerView
                = FocusedShimmerView.getInstance(getContext());
        focusedShimmerView.attemptLayout(0, 0, this.getWidth(), this.getHeight());
        focusedShimmerView.setupAndPlayAnimation(this,
                45.0F,
                140.0F,
                24.0F,
                200.0F);
    }

    private void stopShimmerAnimation() {
        final FocusedShimmerView focusedShimmerView
                = FocusedShimmerView.getInstance(getContext());
        // Stops only a shimmer owned by this button, so a button losing focus does not cancel the
        // shimmer the newly focused button just started.
        if (focusedShimmerView != null && focusedShimmerView.getParentView() == this) {
            focusedShimmerView.stopAnimation();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateShadowVisibility();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction,
                                  Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateShadowVisibility();
    }

    /**
     * Drawable state changes cover selection and activation, which have no dedicated callback
     * here.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        updateShadowVisibility();
    }

    /**
     * The selected shadow plays its own click animation alongside the button's. When
     * ClickAnimation.start returns true, the click is reported as handled right away and the
     * listener runs later from onClickFinished.
     */
    @Override
    public boolean performClick() {
        if (mSelectedShadow != null) {
            mSelectedShadow.startClick();
        }
        if (mClickAnimation.start(this)) {
            return true;
        } else {
            // If we don't show a click animation, we call super.performClick() directly
            return super.performClick();
        }
    }

    @Override
    public void onClickFinished(View view) {
        // Calls the superclass directly. Calling this.performClick would start the animation again
        // rather than dispatch the click.
        super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Toggling the font padding twice leaves it unchanged but forces the text layout to be rebuilt.
        setIncludeFontPadding(!getIncludeFontPadding());
        // Must happen before super.onMeasure so the measured size comes from the rebuilt layout.
        setIncludeFontPadding(!getIncludeFontPadding());
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Shadow image that is laid out only by the owning button and plays its own click animation.
     */
    private class ShadowImageView extends ImageView implements ClickAnimation.Listener {

        /**
         * The shadow's own click animation, started by startClick when the owning button is
         * clicked.
         */
        private ClickAnimation mClickAnimation;

        public ShadowImageView(final Context context) {
            super(context);
            // Not focusable, so D-pad navigation never stops on a shadow.
            this.setFocusable(false);
            mClickAnimation = new ClickAnimation(this, null);
        }

        public ShadowImageView(final Context context, final AttributeSet attrs) {
            super(context, attrs);
            this.setFocusable(false);
            mClickAnimation = new ClickAnimation(this, attrs);
        }

        public ShadowImageView(final Context context, final AttributeSet attrs, final int defStyle) {
            super(context, attrs, defStyle);
            this.setFocusable(false);
            mClickAnimation = new ClickAnimation(this, attrs);
        }

        /**
         * Ignoring this call keeps the parent's layout pass from moving the shadow. Only doLayout,
         * called from the button's onLayout, positions it.
         */
        @Override
        public void layout(int l, int t, int r, int b) {
            // Forbid calls from the parent.
        }

        public void doLayout(int l, int t, int r, int b) {
            // Allow the button to explicitly layout its children.
            super.layout(l, t, r, b);
        }

        public void startClick() {
            mClickAnimation.start(this);
        }

        /**
         * A shadow has no click action of its own, so the end of its animation needs no follow-up.
         */
        @Override
        public void onClickFinished(View view) {

        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Painted under the image so the shadow drawable stays on top of the animation.
            mClickAnimation.onDraw(canvas);
            super.onDraw(canvas);
        }
    }
}
