package com.amazon.bueller.launcher.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amazon.bueller.LauncherLibrarySettings;
import com.amazon.bueller.launcher.R;
import com.amazon.bueller.launcher.ui.view.LinearLayoutLTR;

import java.text.NumberFormat;

/**
 * Displays the category name, item number and item total in the desired format. Information is
 * updated on the fly depending on the current and target activity views. e.g. View 'back' in 2D
 * view to 1D view.
 */
public class BreadCrumbRibbon extends LinearLayoutLTR {

    public interface BreadCrumbAnimationListener {
        public void animationEnd();
    }

    /** The alpha of a fully visible view. */
    private static final float IMAGE_ALPHA_OPAQUE = 1.0f;

    /** The alpha of a fully transparent view. */
    private static final float IMAGE_ALPHA_CLEAR = 0.0f;

    /** The formatter used to generate numbers of 1000 and above. */
    private static final NumberFormat sFormatter = NumberFormat.getNumberInstance();

    /** The time (in MS) used to animate the ribbon in. */
    private static int sAnimationInMS;

    private static int sAnimationOutMS;

    private static int sDelayInMS;

    private TextView mCategoryNameTextView;

    private TextView mCategoryItemNumberViewNumerator;

    private TextView mCategoryItemNumberViewDenominator;

    private TextView mCategoryItemNumberViewSeparator;

    private String mCategoryName;

    private int mCategoryNameInsetCharCount;

    private int mTotalItemsInCategory;

    /**
     * -1 means nothing shown yet, so the first setNumbersInRibbon always writes both numbers.
     */
    private int mLastNumeratorShown = -1;

    private int mLastDenominatorShown = -1;

    private int mCurrentItemNumInCategory;

    private boolean mMeasuredChildren = false;

    private ImageView mIconView;

    private boolean mIconEnabled = false;

    // Represent the distance the global icon should travel down on the screen
    private float mInvisibleOffset;

    private int mAnimationSegmentDuration;

    /**
     * Constructs a BreadCrumbRibbon.
     *
     * @param context the Context.
     */
    public BreadCrumbRibbon(final Context context) {
        super(context);
    }

    /**
     * Constructs a BreadCrumbRibbon.
     *
     * @param context the Context.
     * @param attrs the set of Attributes to initialize with.
     */
    public BreadCrumbRibbon(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructs a BreadCrumbRibbon.
     *
     * @param context the Context.
     * @param attrs the set of Attributes to initialize with.
     * @param defStyle the style to apply.
     */
    public BreadCrumbRibbon(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Set the boolean value for icon option enabled/disabled. By default it's disabled.
     *
     * @param enabled New flag value for enabling icon glyph
     */
    public void setIconEnabled(final boolean enabled) {
        mIconEnabled = enabled;
        if (mIconEnabled && (mIconView != null)) {
            placeIconBelow();
        }
    }

    /**
     * Starts the icon below its resting place and transparent, so animateIconUp can move it up
     * into view.
     */
    private void placeIconBelow() {
        mIconView.setTranslationY(mInvisibleOffset + mIconView.getHeight() / 2);
        mIconView.setAlpha(IMAGE_ALPHA_CLEAR);
    }

    /**
     * Children are measured within the ribbon's own size, unless their layout params give a fixed
     * width or height.
     */
    private void measureView(final View view) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        int xSpec =
                MeasureSpec.makeMeasureSpec(getMeasuredWidth(), View.MeasureSpec.AT_MOST);
        int ySpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(),
                View.MeasureSpec.EXACTLY);
        xSpec = (params != null) && (params.width >= 0) ?
                MeasureSpec.makeMeasureSpec(params.width,View.MeasureSpec.EXACTLY) : xSpec;
        ySpec = (params != null) && (params.height >= 0) ?
                MeasureSpec.makeMeasureSpec(params.height,
                        View.MeasureSpec.EXACTLY) : ySpec;
        view.measure(xSpec, ySpec);
    }

    private void setViewText(final TextView view, final CharSequence text) {
        // Skips unchanged text, so no relayout and no remeasure happen needlessly.
        if ((view != null) && (text != null) && !text.equals(view.getText())) {
            view.setText(text);
            view.forceLayout();
            measureView(view);
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Children are measured by the superclass only until the first layout. After that the
        // child sizes are kept until the name or inset changes, because those changes clear
        // mMeasuredChildren.
        if (!mMeasuredChildren) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        int xSize = MeasureSpec.getSize(widthMeasureSpec);
        int ySize = MeasureSpec.getSize(heightMeasureSpec);
        // The ribbon always takes the full size of the spec it is given, whatever its children
        // need.
        this.setMeasuredDimension(xSize, ySize);
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r,
            final int b) {
        super.onLayout(changed, l, t, r, b);
        mMeasuredChildren = true;
    }

    @Override
    protected void onFinishInflate() {
        Resources res = getContext().getResources();

        LauncherLibrarySettings settings = LauncherLibrarySettings.getInstance();
        // These are read from settings, so AnimValuesUI.init must already have run.
        sAnimationInMS = settings.getAnimInt(AnimValuesUI.BREADCRUMB_APPEAR_DURATION);
        sAnimationOutMS = settings.getAnimInt(AnimValuesUI.BREADCRUMB_VANISH_DURATION);

        sDelayInMS = res.getInteger(R.integer.bread_crumb_animation_delay_ms);

        mCategoryNameTextView = (TextView) findViewById(R.id.ribbon_category_name_view);
        mIconView = (ImageView) findViewById(R.id.ribbon_icon_view_image);
        mCategoryItemNumberViewNumerator =
                (TextView) findViewById(R.id.ribbon_item_number_view_numerator);
        mCategoryItemNumberViewSeparator =
                (TextView) findViewById(R.id.ribbon_item_number_view_separator);
        mCategoryItemNumberViewDenominator =
                (TextView) findViewById(R.id.ribbon_item_number_view_denominator);

        mInvisibleOffset = res.getDimension(R.dimen.breadcrumb_left_invisible_value);
        mAnimationSegmentDuration = res.getInteger(R.integer.global_nav_bar_icon_segment_ms);

        // Initialize icon view position
        if (mIconEnabled) {
            placeIconBelow();
        }
    }

    /**
     * Sets the count of the number of characters that must be moved off the left of the display for
     * the category name.
     *
     * @param insetCharCount the number of characters to move.
     */
    public void setTranslateLeftCharCount(final int insetCharCount) {
        setCategoryName(mCategoryName, insetCharCount);
    }

    /**
     * Sets the category name.
     *
     * @param categoryName the name of the category.
     */
    public void setCategoryName(final String categoryName) {
        setCategoryName(categoryName, mCategoryNameInsetCharCount);
    }

    /**
     * Sets the number of titles in the current category.
     *
     * @param numTitlesInCategory number of titles in the category.
     */
    public void setNumTitlesInCategory(final int numTitlesInCategory) {
        mTotalItemsInCategory = numTitlesInCategory;
    }

    /**
     * Sets the index of the title in the category.
     *
     * @param itemIndexInCategory the index where 0 is the first item in the category.
     */
    public void setItemIndexInCategory(final int itemIndexInCategory) {
        // Stores the number as shown to the user, which counts from 1.
        mCurrentItemNumInCategory = itemIndexInCategory + 1;
    }

    /**
     * Sets the drawable this ribbon will display when the icon is enabled.
     *
     * @param iconDrawable the Drawable for this ribbon
     */
    public void setIconDrawable(final Drawable iconDrawable) {
        if (mIconEnabled) {
            mIconView.setImageDrawable(iconDrawable);
        }
    }

    /**
     * Update the state of the breadcrumb ribbon to reflect the current activity state.
     */
    public void displayUiNavigationState() {
        // Update what we are showing
        setCategoryName(mCategoryName);

        // Negative totals leave the numbers unchanged; zero shows "0" for both numbers.
        if (mTotalItemsInCategory > 0) {
            this.setNumbersInRibbon();
        } else if (mTotalItemsInCategory == 0) {
            setViewText(mCategoryItemNumberViewNumerator, "0");
            setViewText(mCategoryItemNumberViewDenominator, "0");

            mLastNumeratorShown = 0;
            mLastDenominatorShown = 0;
        }
        // Force the ribbon visible
        this.setVisibility(View.VISIBLE);
    }

    /**
     * Displays the breadcrumb ribbon with it's latest values.
     *
     * @param animate <code>true</code> if the ribbon should animate in, else
     *            <code>false</code>.
     */
    public void display(final boolean animate) {
        setCategoryName(mCategoryName);

        if (mTotalItemsInCategory > 0) {
            setNumbersInRibbon();
        } else if (mTotalItemsInCategory == 0) {
            setViewText(mCategoryItemNumberViewNumerator, "0");
            setViewText(mCategoryItemNumberViewDenominator, "0");

            mLastNumeratorShown = 0;
            mLastDenominatorShown = 0;
        }

        setVisibility(View.VISIBLE);

        if (!animate) {
            setAlpha(IMAGE_ALPHA_OPAQUE);
        } else {
            setAlpha(IMAGE_ALPHA_CLEAR);
            animate().alpha(IMAGE_ALPHA_OPAQUE).setDuration(sAnimationInMS).setStartDelay(
                    sDelayInMS);
        }
    }

    /**
     * Hides the breadcrumb ribbon.
     *
     * @param animate <code>true</code> to animate out the ribbon, else <code>false</code> when the
     *            application want visual but no animation.
     */
    public void hide(final boolean animate) {
        if (!animate) {
            setAlpha(IMAGE_ALPHA_CLEAR);
            // Stops any fade still running, so the ribbon stays clear.
            if (animate() != null) {
                animate().cancel();
            }
        } else {
            hideIcon();
            animate().alpha(IMAGE_ALPHA_CLEAR).setDuration(sAnimationOutMS).setStartDelay(0);
        }
    }

    /**
     * Set the icon glyph visibility to invisible
     */
    public void hideIcon() {
        if (mIconEnabled && (mIconView != null)) {
            mIconView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Set the icon glyph visibility to visible
     */
    public void showIcon() {
        if (mIconEnabled && (mIconView != null)) {
            mIconView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Changes the global icon appearance with animation.
     */
    public void animateIconUp() {
        if (mIconEnabled && (mIconView != null)) {
            showIcon();
            mIconView.animate().setListener(null).translationY(0)
                    .alpha(IMAGE_ALPHA_OPAQUE).setInterpolator(
                            new DefaultInterpolator()).setDuration(
                            mAnimationSegmentDuration);
        }
    }

    public void setItemNumberVisiblity(final int visibility) {
        mCategoryItemNumberViewNumerator.setVisibility(visibility);
        mCategoryItemNumberViewSeparator.setVisibility(visibility);
        mCategoryItemNumberViewDenominator.setVisibility(visibility);
    }

    /**
     * Animates the global icon downward with reversed icon appearance
     */
    public void animateIconDown(final BreadCrumbAnimationListener listener) {
        if (mIconView != null) {
            showIcon();

            mIconView.animate().translationY(mInvisibleOffset).alpha(IMAGE_ALPHA_CLEAR).setInterpolator(new DefaultInterpolator()).setDuration(
                    mAnimationSegmentDuration).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(final Animator animation) {
                    if (listener != null) {
                        listener.animationEnd();
                    }
                }
            });
        } else {
            // With no icon view the listener is called right away, so a null listener would throw
            // here, unlike in the animated branch.
            listener.animationEnd();
        }
    }

    private void setNumbersInRibbon() {
        // The last shown values are cached, so the numbers are reformatted only when they change.
        if (mLastNumeratorShown != mCurrentItemNumInCategory) {
            mLastNumeratorShown = mCurrentItemNumInCategory;

            setViewText(mCategoryItemNumberViewNumerator,
                    getPrettyString(mCurrentItemNumInCategory));
        }

        if (mLastDenominatorShown != mTotalItemsInCategory) {
            mLastDenominatorShown = mTotalItemsInCategory;

            setViewText(mCategoryItemNumberViewDenominator,
                    getPrettyString(mTotalItemsInCategory));
        }
    }

    /**
     * Sets the category name along with the inset character count.
     *
     * @param categoryName the name of the category.
     * @param insetCharCount the number of characters to move.
     */
    private void setCategoryName(final String categoryName, final int insetCharCount) {
        boolean categoryTextChanged =
                !TextUtils.equals(mCategoryNameTextView.getText(), categoryName);

        if (categoryTextChanged) {
            mCategoryName = categoryName;

            mCategoryNameTextView.setText(categoryName);
            mMeasuredChildren = false;
        }

        boolean updateInset = false;

        String workingCategoryName;

        if (categoryName == null) {
            workingCategoryName = "";
        } else {
            workingCategoryName = categoryName;
        }

        // Clamps the inset to between 0 and the name length, for example 12 on "Movies" gives 6; a
        // null name counts as empty.
        int newInsetCharCount = Math.max(0, Math.min(insetCharCount, workingCategoryName.length()));

        if (newInsetCharCount != mCategoryNameInsetCharCount) {
            updateInset = true;
        }

        if (updateInset) {
            mCategoryNameInsetCharCount = newInsetCharCount;
            mMeasuredChildren = false;
        }

        if (categoryTextChanged || updateInset) {
            // Shifts the whole ribbon left by the pixel width of the first characters, so they sit
            // off the left edge.
            float offset = mCategoryNameTextView.getPaint().measureText(
                    workingCategoryName, 0, newInsetCharCount);

            setTranslationX(-offset);
        }
    }

    /**
     * Formats a integer into a string. If the integer is 1000 or larger, it will add grouping
     * separators for readability. e.g. 1023 -> 1,023.
     *
     * @param number the number to format.
     * @return the number converted to string.
     */
    private static String getPrettyString(final int number) {
        // Numbers under 1000 skip the formatter. Above that, the separators follow the default
        // locale.
        return (number < 1000) ? Integer.toString(number) : sFormatter.format(number);
    }
}
