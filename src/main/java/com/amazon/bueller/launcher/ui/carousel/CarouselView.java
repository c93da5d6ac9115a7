/*
 * Lays out adapter items in a scrolling row or column and handles its keys, focus and nesting.
 * Positioning, selection, animation and the visible range are left to a CarouselScroller built
 * from the same styled attributes. Measuring works on a primary "u" axis and a secondary "v" axis,
 * which swap with orientation. Setters and adapter callbacks only set flags and invalidate; onDraw
 * then runs positionViews, which tells item-list listeners about changes and asks the scroller to
 * draw, invalidating again while it animates. Adapters nest on a stack, and key presses are timed
 * in mKeyDown to tell a tap from a held key.
 */
package com.amazon.bueller.launcher.ui.carousel;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.amazon.bueller.LauncherLibrarySettings;
import com.amazon.bueller.launcher.R;
import com.amazon.bueller.launcher.ui.animation.Animation;
import com.amazon.bueller.launcher.ui.carousel.adapter.CarouselAdapter;
import com.amazon.bueller.launcher.ui.carousel.view.DecoratedCoverView;
import com.amazon.bueller.launcher.ui.list.PagingView;
import com.amazon.bueller.launcher.ui.list.RegionOfInterest;
import com.amazon.bueller.launcher.ui.list.RegionOfInterestListener;
import com.amazon.bueller.launcher.ui.list.handler.ItemListListener;
import com.amazon.bueller.launcher.util.FramerateTest;

import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

/**
 * Registers itself as its own long-click listener in the constructor, so long presses reach
 * onLongClick and through it the current adapter.
 */
public abstract class CarouselView<AdapterType extends CarouselAdapter> extends
        AdapterView<AdapterType> implements PagingView, View.OnLongClickListener {

    /*
     * Debug constants
     */
    private static final boolean ENABLE_LOGCAT_MONITOR = false;
    private static final boolean ENABLE_MEASURE_AND_LAYOUT_TRACKING = false;

    /**
     * Kept internally only as the mHorizontal boolean; the styled integer attribute is read as an
     * ordinal, so 0 means HORIZONTAL and 1 means VERTICAL.
     */
    public enum Orientation {
        HORIZONTAL, VERTICAL
    }

    /**
     * Stored on the scroller by setAlignmentAdjuster; nothing in this class calls it directly.
     */
    public interface AlignmentAdjuster {
        float getAdjustedOffset(float inputOffset);

        boolean isAnimating();
    }

    private static final String TAG = CarouselView.class.getSimpleName();
    /**
     * Both bundle keys come from CarouselView's own simple name, so they are the same for every
     * instance and every subclass.
     */
    private static final String SAVE_STACK = TAG + "_STACK";
    private static final String SAVE_TITLE_STACK = TAG + "_TITLE_STACK";

    /**
     * Delay in milliseconds between single-item scroll steps in the slow frame-rate test, as
     * passed to postDelayed.
     */
    private static final long SLOW_SCROLL_TEST_DWELL_TIME = 760;

    /**
     * Assigned only after the super constructor returns and the orientation attribute has been
     * applied; the focus callbacks null-check it before use.
     */
    private final CarouselScroller mScroller;
    private boolean mHorizontal = true;

    /**
     * Set only by onShow and onHide; isShown returns it, so requestUpdate does nothing outside
     * that window, whatever the real view visibility is.
     */
    private boolean mIsShown = false;
    private boolean mIsEntered = false;
    /**
     * Registered on each adapter that setAdapterInternal attaches; both change and invalidation
     * route to onAdapterChanged.
     */
    private final DataSetObserver mDataSetObserver = new CarouselDataSetObserver();

    /**
     * Emptied on every adapter change, then replaced by the new adapter's padding. It is added to
     * the content size along v and to fixed child sizes along u.
     */
    private Rect mChildPadding = new Rect();

    /**
     * Set by requestUpdate and consumed by positionViews on the next draw.
     */
    private boolean mUpdateRequested = false;
    /**
     * When true, the next draw notifies every ItemListListener once and then clears the flag.
     */
    private boolean mListChanged = false;
    /**
     * Set when an item update arrives while hidden; onShow then refreshes the visible items once
     * and clears it.
     */
    private boolean mUpdateItemsWhenCarouselViewIsShown = false;

    /**
     * Hash sets, so adding a listener twice keeps one entry, and the order of notification is
     * unspecified.
     */
    private final Set<OnItemSelectedListener> mItemSelectedListeners = new HashSet<OnItemSelectedListener>();
    private final Set<ItemListListener> mItemListListeners = new HashSet<ItemListListener>();

    /**
     * One level of adapter nesting, holding the selection to restore when the view returns to this
     * level. setSelection on the already-selected index refreshes selectedItem.
     */
    private class NestedState {
        public CarouselAdapter adapter;
        public int selectedItem;

        public NestedState(final CarouselAdapter adapter, final int selectedItem) {
            this.adapter = adapter;
            this.selectedItem = selectedItem;
        }
    }

    /**
     * The top entry is the current adapter; index 0 is the root. setAdapter collapses the stack to
     * one entry, while pushAdapter and popAdapter move one level at a time.
     */
    private final Stack<NestedState> mAdapterStack = new Stack<CarouselView<AdapterType>.NestedState>();
    /**
     * Separate from the adapter stack and managed only through the title methods; pushTitle never
     * adds a string that is already present.
     */
    private final Stack<String> mTitleStack = new Stack<String>();

    /**
     * Maps a key code to the event time, in milliseconds, at which this view first saw it go down.
     * It is cleared on disable, focus change, hide, enter and leave, so held-key state never
     * carries across those.
     */
    private final SparseArray<Long> mKeyDown = new SparseArray<Long>();
    /**
     * While true, the next center or Enter key-up fires no click. A fresh key-down of those keys
     * clears it, and every such key-up resets it.
     */
    private boolean mClickConsumed = false;

    /**
     * Either +1 or -1; each repeating test pass reverses it.
     */
    private int mFrameRateTestDirection = 1;
    private final FramerateTest mFramerateTest = new FramerateTest();
    private static final FramerateTest.MethodTrace METHOD_TRACE = FramerateTest.MethodTrace.NONE;
    private boolean mRepeatFrameRateTest = false;
    private boolean mFrameRateTestSlow = false;

    /**
     * -1 means unset; the first onMeasure replaces it with the v size of the measure spec.
     */
    private float mContentSize = -1;

    // compared against the key hold duration before a long scroll starts
    private float mLongScrollThreshold = 0.75f;

    /**
     * Passed to the scroller only when setAdapter swaps adapters; push and pop always keep views.
     */
    private boolean mKeepViews = true;

    public CarouselView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // The orientation default is taken from mHorizontal, which is true.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CarouselView);
        mContentSize = a.getDimension(R.styleable.CarouselView_content_size, mContentSize);
        mLongScrollThreshold = a.getFloat(R.styleable.CarouselView_long_scroll_threshold,
                mLongScrollThreshold);
        // The attribute is used as an index into Orientation.values(), so a value outside 0..1
        // throws ArrayIndexOutOfBoundsException. The default comes from mHorizontal, so
        // HORIZONTAL.
        setOrientation(Orientation.values()[a.getInteger(
                R.styleable.CarouselView_orientation, mHorizontal ? Orientation.HORIZONTAL
                        .ordinal() : Orientation.VERTICAL.ordinal())]);
        // The scroller reads its own attributes from this TypedArray, so it must be built before
        // the recycle below.
        mScroller = new CarouselScroller(this, a);

        a.recycle();
        setOnLongClickListener(this);

        setWillNotDraw(false); // Force onDraw() to be called
        // Needed for the getChildDrawingOrder override below to take effect.
        setChildrenDrawingOrderEnabled(true);

        Animation.init();
    }

    public void setKeepViews(final boolean keepViews) {
        mKeepViews = keepViews;
    }

    public void updateVisibleItems() {
        mScroller.updateVisibleItems();
    }

    public void stopAnimation() {
        mScroller.clear();
    }

    public void saveStack(final Bundle outState) {
        // Saves each level's selection from root to top, since Stack.get(0) is the oldest entry.
        // With root selection 4 and one nested level at 2, this stores [4, 2].
        final int[] ret = new int[mAdapterStack.size()];
        for (int i = 0; i < mAdapterStack.size(); i++) {
            ret[i] = mAdapterStack.get(i).selectedItem;
        }
        outState.putIntArray(SAVE_STACK, ret);
    }

    public int[] readStack(final Bundle savedInstanceState) {
        // Returns null when the bundle has no saved stack.
        return savedInstanceState.getIntArray(SAVE_STACK);
    }

    public void restoreStack(final Bundle savedInstanceState) {
        restoreStack(readStack(savedInstanceState));
    }

    /**
     * Replays a root-first array. Each stored index is selected in whatever adapter is current,
     * and every level except the last is then clicked through the adapter, before the next index
     * is applied. With [4, 2], the code selects 4, clicks 4, then selects 2. A null array throws
     * NullPointerException.
     */
    protected void restoreStack(final int[] nestingState) {
        for (int i = 0; i < nestingState.length; i++) {
            setSelection(nestingState[i]);
            if (i != nestingState.length - 1) {
                getAdapter().onCarouselItemClicked(this, getSelectedView(),
                        getSelectedItemPosition());
            }
        }
    }

    /**
     * Skipped while hidden; onShow calls it again, so a request made while hidden is not lost.
     */
    public void requestUpdate() {
        if (isShown()) {
            invalidate();
            mUpdateRequested = true;
        }
    }

    /**
     * When shown, the list counts as changed only if the scroller reports that it updated the
     * item. When hidden, a full refresh is deferred to onShow, and the list is marked changed if
     * the index lies in the region of interest, without clearing an earlier true.
     */
    public void requestUpdateItem(final int idx) {
        if (isShown()) {
            if (mScroller.updateItem(idx)) {
                mListChanged = true;
                requestUpdate();
            }
        } else {
            mUpdateItemsWhenCarouselViewIsShown = true;

            if (!mListChanged) {
                mListChanged = mScroller.isItemInRegionOfInterest(idx);
            }
        }
    }

    public View getChildView(final int idx) {
        return mScroller.getChildView(idx);
    }

    public void loadImages() {
    }

    /**
     * Listeners hear of the change on the next draw, not here.
     */
    public void notifyListChanged() {
        mListChanged = true;
        mScroller.updateVisibleItems();
    }

    /**
     * Writes the scroller field without requesting an update, so the new offset shows on the next
     * draw that something else triggers.
     */
    public void setSelectionOffset(final float offset) {
        mScroller.mSelectionOffset = offset;
    }

    public float getSelectionOffset() {
        return mScroller.mSelectionOffset;
    }

    public float getLongScrollThreshold() {
        return mLongScrollThreshold;
    }

    public float getSpacing() {
        return mScroller.mSpacing;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Force layout to be LTR.
        setLayoutDirection(LAYOUT_DIRECTION_LTR);

        // u follows the scroll axis (width when horizontal) and v the cross axis, so the same code
        // measures both orientations.
        final int childUSpec; // Measure spec for the u (primary) dimension
        final int childVSpec; // Measure spec for the v (secondary) dimension

        if (mHorizontal) {
            childUSpec = widthMeasureSpec;
            childVSpec = heightMeasureSpec;
        } else {
            childUSpec = heightMeasureSpec;
            childVSpec = widthMeasureSpec;
        }

        final int vMode = MeasureSpec.getMode(childVSpec);
        final int uSize = MeasureSpec.getSize(childUSpec);
        final int vSize = MeasureSpec.getSize(childVSpec);

        // Only the first measure sets the content size; later measures keep it even if the v spec
        // changes. An UNSPECIFIED spec of size 0 would fix it at 0.
        if (mContentSize < 0) {
            mContentSize = vSize;
        }

        int vTotalSize = 0;
        // If v is not exact, the size is the content size plus child padding, at least the
        // suggested minimum, and capped under AT_MOST. Content 200 with padding 10 and 10 gives
        // 220, which an AT_MOST of 180 caps to 180.
        if (vMode != MeasureSpec.EXACTLY) {
            vTotalSize = (int) mContentSize + getPaddingV(mChildPadding);
            vTotalSize = Math.max(vTotalSize, mHorizontal ? getSuggestedMinimumHeight()
                    : getSuggestedMinimumWidth());
            if (vMode == MeasureSpec.AT_MOST) {
                vTotalSize = Math.min(vTotalSize, MeasureSpec.getSize(childVSpec));
            }
        } else {
            vTotalSize = vSize;
        }

        // Along u the spec size is used whatever its mode.
        final int width = mHorizontal ? uSize : vTotalSize;
        final int height = mHorizontal ? vTotalSize : uSize;

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right,
            final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The scroller gets the padded inner rectangle in local coordinates. A 1920-wide view with
        // 48 padding on each side gets edges 48 to 1872.
        final int edgeLeft = getPaddingLeft();
        final int edgeTop = getPaddingTop();
        final int edgeRight = right - left - getPaddingRight();
        final int edgeBottom = bottom - top - getPaddingBottom();
        mScroller.setEdges(edgeLeft, edgeTop, edgeRight, edgeBottom);

        requestUpdate();
    }

    @Override
    public void setEnabled(final boolean enabled) {
        if (!enabled) {
            // onKeyUp returns early while disabled without deleting entries, so held keys are
            // dropped here, or they would look pressed after re-enabling.
            mKeyDown.clear();
        }
        super.setEnabled(enabled);
    }

    @Override
    protected float getTopFadingEdgeStrength() {
        // Along the scroll axis, the strength grows by a third per item between the first visible
        // item and the selection and clamps at 1. Selected 5 with first visible 4 gives 1/3. The
        // cross-axis edge is always full.
        return mHorizontal ? 1 : Math.min(
                1,
                (float) (getSelectedItemPosition() - getFirstVisiblePosition())
                        / 3);
    }

    @Override
    protected float getBottomFadingEdgeStrength() {
        // Same rule toward the end: last visible 7 with selection 5 gives 2/3.
        return mHorizontal ? 1 : Math.min(
                1,
                (float) (getLastVisiblePosition() - getSelectedItemPosition())
                        / 3);
    }

    @Override
    protected float getLeftFadingEdgeStrength() {
        return mHorizontal ? Math.min(
                1,
                (float) (getSelectedItemPosition() - getFirstVisiblePosition())
                        / 3)
                : 1;
    }

    @Override
    protected float getRightFadingEdgeStrength() {
        return mHorizontal ? Math.min(
                1,
                (float) (getLastVisiblePosition() - getSelectedItemPosition())
                        / 3)
                : 1;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Views are positioned before the superclass draws, so children are drawn at their
        // positions for this frame.
        positionViews();
        super.onDraw(canvas);
    }

    private void positionViews() {
        // Listeners are notified at most once per frame, however many changes set the flag.
        if (mListChanged) {
            for (final ItemListListener listener : mItemListListeners) {
                listener.onItemListChanged(this);
            }
            mListChanged = false;
        }

        if (mUpdateRequested || mScroller.isAnimating()) {
            // The flag is cleared before drawItems, so an update requested during drawing stays
            // set for the next frame. Invalidating again keeps frames coming while the scroller
            // animates.
            mUpdateRequested = false;
            mScroller.drawItems();
            invalidate();
        }

        // The frame-rate test counts frames here, once per draw.
        updateFrameTest();
    }

    @Override
    protected int getChildDrawingOrder(final int childCount, final int i) {
        // Draw the selected child last so it's topmost. Children before it keep
        // their order, children after it are drawn in reverse order.
        final int selectedIndex = Math.round(mScroller.getSelectionFloat());
        final View selectedView = mScroller.getViewByIndex(selectedIndex);
        if (selectedView != null) {
            final int selectedChildIndex = indexOfChild(selectedView);
            // With 5 children and the selected child at index 2, draw steps 0..4 give children 0,
            // 1, 4, 3, 2. The selected child comes last, and the ones after it are drawn from the
            // far end inward.
            if ((selectedChildIndex >= 0) && (selectedChildIndex < childCount)) {
                if (i < selectedChildIndex) {
                    return i;
                } else if (i < childCount - 1) {
                    return childCount - 1 - (i - selectedChildIndex);
                } else {
                    return selectedChildIndex;
                }
            }
        }
        // If the selected item has no view among the children, the default order is used.
        return super.getChildDrawingOrder(childCount, i);
    }

    @Override
    protected void onFocusChanged(final boolean gainFocus, final int direction,
            final Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

        // clear keypresses
        mKeyDown.clear();
        // Gaining focus blocks a click from a center or Enter key-up whose key-down this view did
        // not see as a fresh press.
        if (gainFocus) {
            mClickConsumed = true;
        }
        if (mScroller != null) {
            mScroller.endLongScroll();
        }

        final View selectedView = getSelectedView();
        if (selectedView instanceof DecoratedCoverView) {
            ((DecoratedCoverView) selectedView).playFocusedAnimation();
        }

        requestUpdate();
    }

    @Override
    public void onWindowFocusChanged(final boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        // When the window regains focus while entered, the current index is selected again. That
        // takes setSelection's equal-index path, which re-notifies the adapter and item-selected
        // listeners and blocks the next click.
        if (hasWindowFocus && isEntered() && (mScroller != null)) {
            setSelection(mScroller.getSelectedIndex());

            final View selectedView = getSelectedView();
            if (selectedView instanceof DecoratedCoverView) {
                ((DecoratedCoverView) selectedView).playFocusedAnimation();
            }
        }
        if (mScroller != null) {
            mScroller.endLongScroll();
        }
        requestUpdate();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // WRAP_CONTENT in both directions, so measureChild measures such children along u with an
        // UNSPECIFIED spec.
        return new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void setAdapter(final CarouselAdapter newAdapter) {
        final AdapterType oldAdapter = getAdapter();
        // Setting the same adapter again only refreshes it and keeps the nesting stack.
        if (oldAdapter == newAdapter) {
            notifyListChanged();
            requestUpdate();
        } else {
            // A new adapter discards all nesting. The single new entry records the selection read
            // from the scroller before the swap. A null adapter still gets an entry, so getAdapter
            // returns null while the stack is not empty.
            mAdapterStack.clear();
            mAdapterStack.push(new NestedState(newAdapter, getSelectedItemPosition()));
            setAdapterInternal(oldAdapter, newAdapter, mKeepViews);
        }
    }

    @Override
    public AdapterType getAdapter() {

        // Unchecked cast: pushAdapter accepts any CarouselAdapter, so an entry need not be an
        // AdapterType.
        return mAdapterStack.isEmpty() ? null : (AdapterType) mAdapterStack.peek().adapter;
    }

    @Override
    public int getSelectedItemPosition() {
        return mScroller.getSelectedIndex();
    }

    @Override
    public View getSelectedView() {
        return mScroller.getSelectedView();
    }

    @Override
    public void setSelection(final int position) {
        // A different index is handed to the scroller to select and snap scroll, with no listener
        // calls here.
        if (position != mScroller.getSelectedIndex()) {
            mScroller.setSelection(position);
            mScroller.snapScroll();
        } else {
            // Re-selecting the current index acts as a confirmation. It records the index on the
            // top stack level and notifies the adapter and every item-selected listener, but only
            // when there is an adapter.
            mClickConsumed = true; // Prevent click from firing.
            if (getAdapter() != null) {
                final View selectedView = getSelectedView();
                mAdapterStack.peek().selectedItem = position;
                getAdapter().onCarouselItemSelected(this, selectedView, position);
                for (final OnItemSelectedListener l : mItemSelectedListeners) {
                    l.onItemSelected(this, selectedView, position, getAdapter().getItemId(position));
                }
            }
        }
    }

    @Override
    public int getCount() {
        return getAdapter() == null ? 0 : getAdapter().getCount();
    }

    @Override
    public int getFirstVisiblePosition() {
        // The region of interest's second bound is exclusive: first 3 and second 8 give visible
        // positions 3 through 7.
        return mScroller.getRegionOfInterest().first;
    }

    @Override
    public int getLastVisiblePosition() {
        return mScroller.getRegionOfInterest().second - 1;
    }

    boolean isHorizontal() {
        return mHorizontal;
    }

    Rect getChildPadding() {
        return mChildPadding;
    }

    int getPaddingU(final Rect paddingRect) {
        // Sum of the padding along the scroll axis: horizontal with left 8 and right 12 gives 20.
        return mHorizontal ? paddingRect.left + paddingRect.right : paddingRect.top
                + paddingRect.bottom;
    }

    /**
     * Sum of the padding across the scroll axis, the counterpart of getPaddingU.
     */
    int getPaddingV(final Rect paddingRect) {
        return mHorizontal ? paddingRect.top + paddingRect.bottom : paddingRect.left
                + paddingRect.right;
    }

    ViewGroup.LayoutParams setChildLayoutParams(final View child) {
        // A child with no layout params gets the WRAP_CONTENT defaults, so measureChild always has
        // a width and height to read.
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        if (lp == null) {
            // Ensure we have layout parameters.
            lp = generateDefaultLayoutParams();
            child.setLayoutParams(lp);
        }
        return lp;
    }

    void measureChild(final View child) {
        final ViewGroup.LayoutParams lp = setChildLayoutParams(child);

        // Only the u dimension follows the child's layout params; v is always exact.
        final int childUSize = mHorizontal ? lp.width : lp.height;
        int childUSpec = 0;
        switch (childUSize) {
            case ViewGroup.LayoutParams.WRAP_CONTENT:
                // WRAP_CONTENT lets the child pick its own u size, with no child padding added.
                childUSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                break;

            case ViewGroup.LayoutParams.MATCH_PARENT:
                // MATCH_PARENT uses the carousel's size along the primary axis, which is 0 before
                // the first layout.
                childUSpec = MeasureSpec.makeMeasureSpec(mHorizontal ? getWidth() : getHeight(),
                        MeasureSpec.EXACTLY);
                break;

            default:
                // A fixed size gets the child padding added: width 300 with padding 10 and 10
                // measures at exactly 320.
                childUSpec = MeasureSpec.makeMeasureSpec(getPaddingU(mChildPadding)
                        + childUSize, MeasureSpec.EXACTLY);
        }

        // Every child is exactly content size plus v padding across the axis: content 200 with
        // padding 8 and 8 gives 216.
        final int vSize = (int) mContentSize + getPaddingV(mChildPadding);

        final int childVSpec = MeasureSpec.makeMeasureSpec(vSize, MeasureSpec.EXACTLY);
        int width = 0;
        int height = 0;
        // Despite their names, width and height hold measure specs, swapped back into width and
        // height order for the call.
        if (mHorizontal) {
            width = childUSpec;
            height = childVSpec;
        } else {
            width = childVSpec;
            height = childUSpec;
        }
        child.measure(width, height);
    }

    void addViewInLayout(final View view) {
        // Index -1 appends the child, and addViewInLayout does not request a new layout.
        addViewInLayout(view, -1, view.getLayoutParams());
    }

    public Orientation getOrientation() {
        return mHorizontal ? Orientation.HORIZONTAL : Orientation.VERTICAL;
    }

    public void setOrientation(final Orientation orientation) {
        // Neither relays out nor redraws; the constructor calls it before the scroller exists.
        mHorizontal = orientation == Orientation.HORIZONTAL;
    }

    public void setContentSize(final int size) {
        // Child padding was fetched from the adapter using the content size at attach time, so a
        // later size change does not fetch it again.
        mContentSize = size;
        requestUpdate();
    }

    public float getContentSize() {
        return mContentSize;
    }

    public void setSpacing(final float px) {
        // This setter and the flex padding and scale setters below write straight into scroller
        // fields and request a redraw; the getters read the same fields back.
        mScroller.mSpacing = px;
        requestUpdate();
    }

    public void setSelectedFlexPaddingStart(final float px) {
        mScroller.mSelectedFlexPaddingStart = px;
        requestUpdate();
    }

    public float getSelectedFlexPaddingStart() {
        return mScroller.mSelectedFlexPaddingStart;
    }

    public void setUnselectedFlexPaddingStart(final float px) {
        mScroller.mUnselectedFlexPaddingStart = px;
        requestUpdate();
    }

    public float getUnselectedFlexPaddingStart() {
        return mScroller.mUnselectedFlexPaddingStart;
    }

    public void setSelectedFlexPaddingEnd(final float px) {
        mScroller.mSelectedFlexPaddingEnd = px;
        requestUpdate();
    }

    public float getSelectedFlexPaddingEnd() {
        return mScroller.mSelectedFlexPaddingEnd;
    }

    public void setUnselectedFlexPaddingEnd(final float px) {
        mScroller.mUnselectedFlexPaddingEnd = px;
        requestUpdate();
    }

    public float getUnselectedFlexPaddingEnd() {
        return mScroller.mUnselectedFlexPaddingEnd;
    }

    public void setUnselectedItemScale(final float weight) {
        mScroller.mUnselectedItemScale = weight;
        requestUpdate();
    }

    public float getUnselectedItemScale() {
        return mScroller.mUnselectedItemScale;
    }

    /**
     * Ignore window focus in deciding whether to scale unfocused items.
     */
    public void setIgnoreWindowFocusForScale(final boolean ignore) {
        // Unlike most setters here, this one requests no redraw.
        mScroller.mIgnoreWindowFocusForScale = ignore;
    }

    public void setKeepLeftAligned(final boolean isLeft) {
        mScroller.mKeepLeftAligned = isLeft;
        requestUpdate();
    }

    public void setAlignmentAdjuster(final AlignmentAdjuster adjuster) {
        // No redraw is requested; the adjuster takes effect on the next draw.
        mScroller.mAlignmentAdjuster = adjuster;
    }

    public AlignmentAdjuster getAlignmentAdjuster() {
        return mScroller.mAlignmentAdjuster;
    }

    /**
     * Scroll in response to a click or tap, which normally causes the item list
     * to be scrolled by one position, and the selected item to snap to the
     * selection point.
     *
     * @param direction
     *            scrolls one item left if positive, and right if negative.
     * @return true if list scrolled (wasn't at limit)
     */
    public boolean tapScroll(final int direction) {
        final boolean scrolled = mScroller.tapScroll(direction);
        // The click sound plays only when the list moved, so hitting either end is silent.
        if (scrolled) {
            requestUpdate();
            playSoundEffect(SoundEffectConstants.CLICK); // no-op if sound
            // disabled
        }
        return scrolled;
    }

    /**
     * @return true if the list is currently long scrolling
     */
    public boolean isLongScrolling() {
        return mScroller.isLongScrolling();
    }

    public void skipScaleAnim() {
        mScroller.skipScaleAnim();
    }

    /**
     * Claim views from a different carousel on the screen so that the view
     * doesn't need to re-initialize for a bit.
     */
    public void claimViews(final CarouselView<?> otherView) {
        // Passes the other carousel's scroller to ours, which does the claiming.
        mScroller.claimViews(otherView.mScroller);
    }

    private void setAdapterInternal(final CarouselAdapter oldAdapter,
            final CarouselAdapter newAdapter, final boolean keepViews) {
        // The old adapter is unregistered and detached before the new one is attached, so it gets
        // no further change callbacks.
        if (oldAdapter != null) {
            oldAdapter.unregisterDataSetObserver(mDataSetObserver);
            oldAdapter.detachFromView(this);
        }

        mChildPadding.setEmpty();

        if (newAdapter != null) {
            newAdapter.attachToView(this);
            newAdapter.registerDataSetObserver(mDataSetObserver);

            // Query padding for this adapter
            final Rect padding = newAdapter.getViewPadding(
                    mHorizontal ? ViewGroup.LayoutParams.MATCH_PARENT : (int) mContentSize,
                    mHorizontal ? (int) mContentSize
                            : ViewGroup.LayoutParams.MATCH_PARENT);
            // Copied, so later changes to the Rect the adapter returned do not change the stored
            // padding. A null result throws NullPointerException.
            mChildPadding = new Rect(padding);

            // onShow is sent only to a different adapter while the carousel is shown; a hidden
            // carousel notifies it later from its own onShow.
            if ((oldAdapter != newAdapter) && mIsShown) {
                newAdapter.onShow(this);
            }
        }

        // The change is flagged before the scroller switches adapters, so listeners are told on
        // the next draw.
        notifyListChanged();
        mScroller.setAdapter(newAdapter, keepViews);
        requestUpdate();
    }

    public void pushAdapter(final CarouselAdapter newAdapter) {
        final AdapterType oldAdapter = getAdapter();
        // The new level's record starts at selection 0, and views are kept.
        mAdapterStack.push(new NestedState(newAdapter, 0));
        setAdapterInternal(oldAdapter, newAdapter, true);
        // Cancels the pending long press from the press that caused the push, so it cannot fire on
        // the new level.
        cancelLongPress();
    }

    public CarouselAdapter popAdapter() {
        // The outer level's stored selection is restored after the swap. Popping the last level
        // leaves a null adapter and selects 0; popping an empty stack throws EmptyStackException.
        final NestedState state = mAdapterStack.pop();
        final NestedState outerState = mAdapterStack.isEmpty() ? null : mAdapterStack.peek();
        final int selected = outerState == null ? 0 : outerState.selectedItem;
        setAdapterInternal(state.adapter, getAdapter(), true);
        setSelection(selected);
        return state.adapter;
    }

    public boolean inStack() {
        // True only when something is nested above the root level.
        return mAdapterStack.size() > 1;
    }

    public String pushTitle(final String str) {
        // Returns the pushed string, with null stored as "". A string already on the stack is
        // returned without being pushed.
        if (!mTitleStack.contains(str)) {
            return mTitleStack.push(str == null ? "" : str);
        }
        return str;
    }

    public String popTitle() {
        // Returns the new top title after popping, or "" when nothing is left or the stack was
        // already empty.
        String ret = "";
        if (!mTitleStack.isEmpty()) {
            mTitleStack.pop();
            ret = mTitleStack.size() == 0 ? "" : mTitleStack.peek();
        }
        return ret;
    }

    public void saveTitleStack(final Bundle outState) {
        final String[] titles = mTitleStack.toArray(new String[mTitleStack.size()]);
        // Saved bottom to top, matching Stack's own element order.
        outState.putStringArray(SAVE_TITLE_STACK, titles);
    }

    public void restoreTitleStack(final Bundle savedInstanceState) {
        final String[] titles = savedInstanceState.getStringArray(SAVE_TITLE_STACK);
        // Restoring pushes through pushTitle, so duplicate titles in the saved array are dropped.
        // A missing array throws NullPointerException.
        mTitleStack.clear();
        for (int i = 0; i < titles.length; i++) {
            pushTitle(titles[i]);
        }
    }

    protected int getForwardKeyCode() {
        // The forward key points along the scroll axis: right when horizontal, down when vertical.
        return mHorizontal ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_DOWN;
    }

    protected int getBackwardKeyCode() {
        return mHorizontal ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_UP;
    }

    protected boolean isForwardKey(final int keyCode) {
        return keyCode == getForwardKeyCode();
    }

    protected boolean isBackwardKey(final int keyCode) {
        return keyCode == getBackwardKeyCode();
    }

    /*
     * API "horizontal" refers to the primary axis.
     */
    private boolean handleDirectionalKeyDown(final int keyCode, final KeyEvent event) {
        // Relies on mKeyDown, so onKeyDown must record the press before calling this.
        if (!isEnabled() || !(isForwardKey(keyCode) || isBackwardKey(keyCode))) {
            return false;
        }

        final boolean isBackward = isKeyPressed(getBackwardKeyCode());
        final boolean isForward = isKeyPressed(getForwardKeyCode());
        // Acts only when exactly one of the two direction keys is held; both or neither ends any
        // long scroll.
        if (isBackward ^ isForward) {
            if (event.getRepeatCount() == 0) {
                return tapScroll(isForward ? 1 : -1);
            } else if (!mScroller.isLongScrolling()) {
                // A repeat starts a long scroll only once the hold passes the threshold. Down at
                // 1000 ms and a repeat at 1800 ms gives 800000 microseconds, or 0.8 s, which beats
                // the default 0.75.
                final float duration = getKeyHoldDuration(event) / 1000000f;
                // The duration is converted from microseconds to seconds, the unit of the
                // threshold.
                if (duration > mLongScrollThreshold) {
                    mScroller.longScroll(isForward ? 1 : -1);
                    requestUpdate();
                }
            }
        } else {
            mScroller.endLongScroll();
        }
        // Returns true even when a repeat does nothing, so the event is still consumed.
        return true;
    }

    private boolean handleDirectionalKeyUp(final int keyCode) {
        if (!isEnabled() || !(isForwardKey(keyCode) || isBackwardKey(keyCode))) {
            return false;
        }

        // onKeyUp has already deleted the released key, so these flags describe the keys still
        // held.
        final boolean isBackward = isKeyPressed(getBackwardKeyCode());
        final boolean isForward = isKeyPressed(getForwardKeyCode());
        if (!isBackward && !isForward) {
            mScroller.endLongScroll();
        } else {
            // If the other direction key is still held, it taps once in that direction. Holding
            // right, pressing left and then releasing left scrolls forward by one.
            return tapScroll(isForward ? 1 : -1);
        }
        return true;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (!isEnabled()) {
            return super.onKeyDown(keyCode, event);
        }

        // The time of a repeat is recorded only if its first press was missed, as after the map
        // was cleared, so hold time counts from the first event this view saw.
        if ((event.getRepeatCount() == 0) || (mKeyDown.get(event.getKeyCode()) == null)) {
            mKeyDown.put(event.getKeyCode(), Long.valueOf(event.getEventTime()));
        }

        // The adapter gets each key first; if it handles one, the carousel does nothing more with
        // it.
        if (getSelectedView() != null) {
            if (getAdapter() != null) {
                if (getAdapter().onCarouselKeyDown(this, getSelectedView(),
                        getSelectedItemPosition(), keyCode, event)) {
                    // Only consume down event on keys that would have generated
                    // a click.
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            mClickConsumed = true;
                            break;
                        default:
                            break;
                    }
                    return true;
                }
            }
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                if (handleStackPop(event)) {
                    return true;
                }
                return super.onKeyDown(keyCode, event);
            case KeyEvent.KEYCODE_DPAD_UP:
                // With this setting on, Up pops a nesting level; otherwise, or at the root, it
                // falls through to scrolling.
                if (LauncherLibrarySettings.getInstance().isUpButtonGoingBackIn1d()) {
                    if (handleStackPop(event)) {
                        return true;
                    }
                }
                // fall through to directional handling
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (handleDirectionalKeyDown(keyCode, event)) {
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Only a fresh press arms a click, so a key that was already held when consumption
                // was set stays consumed.
                if (event.getRepeatCount() == 0) {
                    mClickConsumed = false;
                }
                // Allow us to trigger an OnItemClickEvent from the superclass
                return super.onKeyDown(keyCode, event);
            // F, R, S and T start or stop the scrolling frame-rate test in its four variants.
            case KeyEvent.KEYCODE_F:
                startStopFrameTest(false, false); // single fast pass
                return true;
            case KeyEvent.KEYCODE_R:
                startStopFrameTest(false, true); // repeating fast
                return true;
            case KeyEvent.KEYCODE_S:
                startStopFrameTest(true, false); // single slow pass
                return true;
            case KeyEvent.KEYCODE_T:
                startStopFrameTest(true, true); // repeating slow
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // pops the adapter stack if nested; returns true if an adapter was popped
    private boolean handleStackPop(final KeyEvent event) {
        // Repeats are ignored, so holding Back or Escape pops just one level.
        final boolean canPop = inStack() && (event.getRepeatCount() == 0);
        if (canPop) {
            popAdapter();
        }
        return canPop;
    }

    /*
     * Implement scrolling test. Not available on user builds.
     */
    private void startStopFrameTest(final boolean isSlow, final boolean isRepeat) {
        // Does nothing on builds whose type is "user".
        if (Build.TYPE.equals("user")) {
            return;
        }

        // A second start while the test is active reports the results and stops the long scroll
        // used by the fast mode.
        if (mFramerateTest.isActive()) {
            mFramerateTest.report();
            if (!mFrameRateTestSlow) {
                mScroller.endLongScroll();
            }
        } else {
            // Start a scrolling test in the current test direction
            mRepeatFrameRateTest = isRepeat;
            mFrameRateTestSlow = isSlow;
            if (isSlow) {
                final Runnable scrollRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // The slow test scrolls one item per dwell period. It reposts itself only
                        // while the test is active, the scroll moved, and the end has not been
                        // reached.
                        if (mFramerateTest.isActive()
                                && tapScroll(mFrameRateTestDirection)
                                && !isFrameTestDone()) {
                            postDelayed(this, SLOW_SCROLL_TEST_DWELL_TIME);
                        }
                    }
                };
                postDelayed(scrollRunnable, SLOW_SCROLL_TEST_DWELL_TIME);
            } else {
                // The fast test holds a long scroll in the current direction until the scroller
                // stops animating.
                mScroller.longScroll(mFrameRateTestDirection);
            }
            mFramerateTest.start(this, METHOD_TRACE, false, false);
            requestUpdate(); // ensure draw is called
        }
    }

    // called by on draw for countdown, fling check, refresh cycle
    private void updateFrameTest() {
        if (Build.TYPE.equals("user")) {
            return; // don't update the fps test on user builds
        }
        if (mFramerateTest.isActive()) {
            mFramerateTest.update(); // counts draw frame call
            // When a pass ends, the results are reported. A repeating test reverses direction and
            // calls startStopFrameTest, which starts a new pass only if the test no longer reports
            // itself active.
            if (isFrameTestDone()) {
                mFramerateTest.report();
                if (mRepeatFrameRateTest) {
                    mFrameRateTestDirection *= -1; // regression test continues
                    // by scrolling in other direction
                    startStopFrameTest(mFrameRateTestSlow, true);
                } else if (!mFrameRateTestSlow) {
                    mScroller.endLongScroll();
                }
            }
        }
    }

    // frame test converges on cover flow end, or out of elements to scroll
    private boolean isFrameTestDone() {
        // The slow pass ends when the selection reaches the first or last index, depending on
        // direction. The fast pass ends when the scroller stops animating.
        if (mFrameRateTestSlow) {
            if (mFrameRateTestDirection < 0) {
                return mScroller.getSelectedIndex() <= 0;
            } else {
                return mScroller.getSelectedIndex() >= (getCount() - 1);
            }
        }
        return !mScroller.isAnimating();
    }

    /*
     * API "horizontal" refers to the primary axis
     */
    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        if (!isEnabled()) {
            return super.onKeyUp(keyCode, event);
        }

        // Deleted before any handling, so handleDirectionalKeyUp sees only the keys still held.
        mKeyDown.delete(event.getKeyCode());

        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                // Menu key-ups are always consumed and never reach the superclass.
                return true;

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // The adapter's click handler and any OnItemClickListener run only when no earlier
                // step consumed this press and a view is selected.
                if (!mClickConsumed) {
                    if (getSelectedView() != null) {
                        final AdapterType adapt = getAdapter();
                        final View selectedView = getSelectedView();
                        final int selectedPosition = getSelectedItemPosition();
                        adapt.onCarouselItemClicked(this, selectedView, selectedPosition);
                        final OnItemClickListener listener = getOnItemClickListener();
                        if (listener != null) {
                            listener.onItemClick(this, selectedView,
                                    selectedPosition, adapt.getItemId(selectedPosition));
                        }
                        mScroller.endLongScroll();
                    }
                }
                // Reset on every center or Enter key-up, so a consumed flag covers one press only.
                mClickConsumed = false;
                super.onKeyUp(keyCode, event); // call so can implement
                // OnItemClickEvent
                return true;

            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (handleDirectionalKeyUp(keyCode)) {
                    return true;
                }
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onLongClick(final View v) {
        if ((getAdapter() != null)
                && getAdapter().onCarouselItemLongClicked(this, getSelectedView(),
                getSelectedItemPosition())) {
            // Blocks the click from the key-up that ends this long press.
            mClickConsumed = true; // prevents redundant selection click with
            // short press before long
            return true;
        }
        return false;
    }

    /**
     * Test whether a key is pressed from the key's point of view. This is as
     * opposed to knowing where the focus is.
     *
     * @param keyCode
     *            KeyEvent key code
     * @return true if keyCode key is down
     */
    public boolean isKeyPressed(final int keyCode) {
        // True between this view's recorded down and its up for the key; the map clears on focus
        // and visibility changes.
        return mKeyDown.get(keyCode) != null;
    }

    /**
     * Compute the duration a key is currently held down. This depends on the
     * event clock, not system clock of course.
     *
     * @param event
     *            the key event of the held key
     * @return duration that key has been held down, or 0 if its press wasn't
     *         recorded
     */
    private long getKeyHoldDuration(final KeyEvent event) {
        final int keyCode = event.getKeyCode();
        // A key whose press was never recorded counts as held for 0.
        final Long startLong = mKeyDown.get(keyCode);
        if (startLong == null) {
            return 0;
        }
        final long start = mKeyDown.get(keyCode).longValue();
        // thousand factor converts delta milliseconds to micro-seconds
        return 1000 * (event.getEventTime() - start);
    }

    @Override
    public void addRegionOfInterestListener(final RegionOfInterestListener listener) {
        mScroller.addRegionOfInterestListener(listener);
    }

    @Override
    public void removeRegionOfInterestListener(final RegionOfInterestListener listener) {
        mScroller.removeRegionOfInterestListener(listener);
    }

    @Override
    public RegionOfInterest getRegionOfInterest() {
        return mScroller.getRegionOfInterest();
    }

    public void onAdapterItemAdded(final int position) {
        // The scroller updates first, then listeners are flagged and a redraw is requested.
        mScroller.handleItemAdded(getAdapter(), position);
        notifyListChanged();
        requestUpdate();
    }

    @Override
    public void onAdapterItemRemoved(final int position) {
        mScroller.handleItemRemoved(position);
        notifyListChanged();
        requestUpdate();
    }

    public void onAdapterCleared() {
        // Unlike add and remove, this neither flags a list change nor requests a redraw.
        mScroller.handleAdapterCleared();
    }

    @Override
    @Deprecated
    public void addItemSelectedListener(final OnItemSelectedListener l) {
        if (!mItemSelectedListeners.contains(l)) {
            mItemSelectedListeners.add(l);
        }
    }

    @Override
    @Deprecated
    public void removeItemSelectedListener(final OnItemSelectedListener l) {
        if (!mItemSelectedListeners.remove(l)) {
            // A failed removal is logged with a stack trace that shows the caller.
            Log.w(TAG, "Attempt to remove listener that wasn't present", new Exception());
        }
    }

    @Override
    public void addItemListListener(final ItemListListener l) {
        if (!mItemListListeners.contains(l)) {
            mItemListListeners.add(l);
        }
    }

    @Override
    public void removeItemListListener(final ItemListListener l) {
        if (!mItemListListeners.remove(l)) {
            Log.w(TAG, "Attempt to remove listener that wasn't present", new Exception());
        }
    }

    @Override
    public boolean getWrap() {
        // Wrapping is not supported: this always returns false, and the setter below ignores its
        // value.
        return false;
    }

    @Override
    public void setWrap(final boolean v) {
    }

    public int[] getStackSaveState() {
        // Pops a clone so the real stack stays intact; the NestedState objects are shared but only
        // read.
        @SuppressWarnings("unchecked")
        final
        Stack<NestedState> stack = (Stack<NestedState>) mAdapterStack.clone();
        int[] nestingState = new int[mAdapterStack.size()];
        // The result runs from top to root, the reverse of saveStack: root 4 with nested 2 gives
        // [2, 4].
        for (int i = 0; stack.size() != 0; i++) {
            nestingState[i] = stack.pop().selectedItem;
        }

        return nestingState;
    }

    public void onShow() {
        // The adapter is told only on a hidden-to-shown change; a second onShow does not call its
        // onShow again.
        if (!mIsShown && (getAdapter() != null)) {
            if (mUpdateItemsWhenCarouselViewIsShown) {
                mScroller.updateVisibleItems();
                mUpdateItemsWhenCarouselViewIsShown = false;
            }
            getAdapter().onShow(this);
        }
        // Set before requestUpdate below, which does nothing while the view counts as hidden.
        mIsShown = true;

        final View selectedView = getSelectedView();
        if (selectedView instanceof DecoratedCoverView) {
            ((DecoratedCoverView) selectedView).playFocusedAnimation();
        }

        requestUpdate();
    }

    public void onHide() {
        mIsShown = false;
        mKeyDown.clear();
        // The scroller is asked to release its resources while hidden; onShow does not undo this
        // directly.
        mScroller.release();
    }

    @Override
    public boolean isShown() {
        return mIsShown;
    }

    public void onEnter() {
        mIsEntered = true;
        mKeyDown.clear();
        // Blocks the key-up of the press that entered this carousel from counting as a click.
        mClickConsumed = true;

        final View selectedView = getSelectedView();
        if (selectedView instanceof DecoratedCoverView) {
            ((DecoratedCoverView) selectedView).playFocusedAnimation();
        }
    }

    public void onLeave() {
        mIsEntered = false;
        mKeyDown.clear();
    }

    public boolean isEntered() {
        return mIsEntered;
    }

    protected void onAdapterChanged() {
        requestUpdate();
        // The update is requested before the scroller reloads from the current adapter.
        mScroller.onAdapterChanged(getAdapter(), true);
    }

    public void resolveRtlPropertiesIfNeeded_2() {
    }

    // implement CanResolveLayoutDirection
    @Override
    public boolean canResolveLayoutDirection() {
        return true;
    }

    // implement getLayoutDirection
    @Override
    public int getLayoutDirection() {
        // Always left-to-right, which matches the direction onMeasure forces.
        return LAYOUT_DIRECTION_LTR;
    }

    void setLtrLayoutDirection(final View view) {
        // Forces left-to-right on the view and, recursively, on every descendant of a ViewGroup.
        view.setLayoutDirection(LAYOUT_DIRECTION_LTR);

        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setLtrLayoutDirection(group.getChildAt(i));
            }
        }
    }


    private class CarouselDataSetObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            onAdapterChanged();
        }

        @Override
        public void onInvalidated() {
            // Invalidation is handled the same as a change.
            onChanged();
        }
    }
}
