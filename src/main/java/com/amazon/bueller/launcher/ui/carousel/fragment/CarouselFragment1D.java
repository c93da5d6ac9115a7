/*
 * Runs a one-dimensional carousel fragment that works in one of two ways. At top level it loads
 * its own data through loadServiceData. When nested under a 2D row carousel, it shows the row
 * adapter that CarouselFragment2D hands over as NestedData through attachNestedData, and loadData
 * then routes through setupCarousel to bind it, fill the breadcrumb ribbon and enter the fragment.
 * The mEntered flag is set on enter and cleared on leave or reset; it gates ribbon animations and
 * the menu expansion that runs after the ribbon icon drops. Back, escape, left at the first item
 * and, when enabled, up leave either to the main menu (top level) or back to the parent 2D
 * carousel (nested). The fragment is also the carousel's alignment adjuster, scaling offsets by
 * how far its slide has progressed.
 */
package com.amazon.bueller.launcher.ui.carousel.fragment;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.amazon.bueller.LauncherLibrarySettings;
import com.amazon.bueller.launcher.R;
import com.amazon.bueller.launcher.ui.carousel.CarouselView;
import com.amazon.bueller.launcher.ui.carousel.adapter.CarouselAdapter1D;
import com.amazon.bueller.launcher.ui.carousel.view.PagingCarouselView;
import com.amazon.bueller.launcher.ui.list.OnCategoryChangeListener;
import com.amazon.bueller.launcher.ui.list.handler.UpdateRibbonItemListHandler;
import com.amazon.bueller.launcher.util.BreadCrumbRibbon;
import com.amazon.bueller.launcher.util.DefaultInterpolator;
import com.amazon.device.launcher.LauncherMenuActivity;
import com.amazon.device.launcher.LauncherMenuFragment;
import com.amazon.device.launcher.MenuState;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Subclasses supply the breadcrumb icon and the top-level data load; everything else about
 * nesting, ribbon and key navigation is handled here.
 */
public abstract class CarouselFragment1D extends CarouselFragment implements OnCategoryChangeListener, CarouselView.AlignmentAdjuster {

    /**
     * Registered as a selection listener on the carousel so the ribbon follows the selected item;
     * onRestoredInstanceState also calls it directly.
     */
    private UpdateRibbonItemListHandler mRibbonHandler;
    private BreadCrumbRibbon mBreadCrumbRibbon;
    /**
     * View id used in onActivityCreated to find the ribbon inside the fragment's layout.
     */
    private final int mRibbonLayoutId;
    private static final String SAVE_NESTED = "SAVE_NESTED";
    /**
     * Set by attachNestedData or restored from the saved bundle; when true, requestFocus leaves
     * the launcher menu state alone.
     */
    private boolean mIsNested;
    /**
     * True from onFragmentEntered until onFragmentLeave or onFragmentReset; the delayed ribbon
     * callback in loadMainMenu reads it to detect a re-entry made while the animation ran.
     */
    private AtomicBoolean mEntered = new AtomicBoolean(false);
    /**
     * Both durations are read from resources in onActivityCreated and stay zero before that.
     */
    private int mFragmentEnterExitAnimationTime;
    private int mSelectAnimationTime;
    /**
     * Null means top-level; nearly every branch on navigation, titles and alignment depends on
     * this being set or not.
     */
    private NestedData mNestedData = null;

    protected final NestedData getNestedData() {
        return mNestedData;
    }

    protected void setNestedData(NestedData data) {
        mNestedData = data;
    }

    /**
     * xPos is passed through as a dimension resource id, as the three-argument form shows.
     */
    public CarouselFragment1D(int ribbonIconLayout, int fragmentLayout, int listViewId, int xPos) {
        super(fragmentLayout, listViewId, xPos);
        mRibbonLayoutId = ribbonIconLayout;
    }

    //same as @see CarouselFragment1D, but with default xPos 
    public CarouselFragment1D(int ribbonIconLayout, int fragmentLayout, int listViewId) {
        this(ribbonIconLayout, fragmentLayout, listViewId, R.dimen.movies_and_tv_single_carousel_x_pos);
    }

    @Override
    protected String getFragmentName() {
        // nested fragments are named after their row title
        return mNestedData != null ? mNestedData.title : getFragmentId();
    }

    @Override
    protected void loadData() {
        // Signals the start of loading on both paths, before either setupCarousel or the service
        // load runs.
        onListLoadStarted();
        if (mNestedData != null) {
            // Nested data already carries the row's adapter, so nothing is fetched.
            setupCarousel(mNestedData);
        } else {
            // top-level fragment: no nested data, load from the service
            loadServiceData();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only a recreated fragment restores the flag; otherwise it keeps the value
        // attachNestedData set.
        if (savedInstanceState != null) {
            mIsNested = savedInstanceState.getBoolean(SAVE_NESTED, false);
        }

        mBreadCrumbRibbon = (BreadCrumbRibbon) getView().findViewById(mRibbonLayoutId);
        // The ribbon stays hidden until the fragment is entered or takes focus.
        mBreadCrumbRibbon.setVisibility(View.INVISIBLE);
        mRibbonHandler = new UpdateRibbonItemListHandler(mBreadCrumbRibbon);
        getCarousel().addItemSelectedListener(mRibbonHandler);
        getCarousel().setOnCategoryChangeListener(this);
        getCarousel().setAlignmentAdjuster(this);

        Resources resources = getResources();
        // Fade duration drives animateEntrance and animateExit; the select duration drives the
        // horizontal slides in and out.
        mFragmentEnterExitAnimationTime = resources.getInteger(R.integer.carousel_view_fade_duration);
        mSelectAnimationTime = resources.getInteger(R.integer.carousel_view_select_animation_duration);
    }

    @Override
    protected void cleanup() {
        cleanup(true);
    }

    /**
     * loadMainMenu passes false so the ribbon stays visible and can run its own hide and icon-drop
     * animation.
     */
    private void cleanup(boolean hideBreadCrumbRibbon) {
        super.cleanup();

        // requestUpdate follows the reset so the carousel redraws at item 0.
        if (getCarousel() != null) {
            // reset the selection to the first item
            getCarousel().setSelection(0);
            getCarousel().requestUpdate();
        }

        if (hideBreadCrumbRibbon) {
            if (mBreadCrumbRibbon != null) {
                mBreadCrumbRibbon.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onFragmentShow() {
        super.onFragmentShow();

        CarouselView carousel = getCarousel();
        if (carousel != null) {
            carousel.onShow();
            carousel.notifyListChanged();
        }
    }

    @Override
    public void onFragmentEntered() {
        super.onFragmentEntered();

        // Marked entered before the carousel is touched, so ribbon transition callbacks that fire
        // from here on act.
        mEntered.set(true);
        final CarouselView carousel = getCarousel();
        if (carousel != null) {
            carousel.setEnabled(true);

            if (mNestedData == null) {
                // slide the list over to its resting position
                getCarousel().animate().translationX(0f).setDuration(mSelectAnimationTime).start();
                carousel.pushTitle(null);
            } else {
                // Nested carousels jump straight to zero without a slide.
                getCarousel().setTranslationX(0f);  // "end" at zero
                carousel.pushTitle(mNestedData.title);
            }
        }

        //always show breadcrumb regardless of nesting state
        mBreadCrumbRibbon.setVisibility(View.VISIBLE);
        mBreadCrumbRibbon.showIcon();
    }

    @Override
    public void onFragmentLeave() {
        super.onFragmentLeave();

        // Cleared first, so a pending ribbon callback from loadMainMenu sees the fragment as left.
        mEntered.set(false);

        getCarousel().popTitle();

        // get out of nested state if we were nested
        if (mNestedData != null && mNestedData.parent != null) {
            LauncherMenuActivity activity = getLauncherMenuActivity();
            if (activity != null) {
                activity.switchFragment(mNestedData.parent);

                LauncherMenuFragment fragment = activity.findFragment(mNestedData.parent);
                fragment.requestFocus();

                fragment.onFragmentEntered();
                if (fragment instanceof CarouselFragment2D) {
                    ((CarouselFragment2D) fragment).getCarousel().skipScaleAnim();
                }
            }
        }
    }

    @Override
    public void onFragmentReset() {
        mEntered.set(false);

        if (getCarousel() != null) {
            // Cancel any running carousel slide animation
            getCarousel().animate().cancel();

            // move view back over for when we re-enter			
            getCarousel().setTranslationX(getUnselectedLeftOffset());

            // unbind the list if the carousel adapter was saved on the stack
            if (getCarousel().inStack()) {
                ((AdapterView) getCarousel()).setAdapter((Adapter) null);
            }
        }

        // The superclass reset runs after the local carousel reset.
        super.onFragmentReset();
    }

    @Override
    public void transitionAnimationStart() {
        // Ignored unless entered; the ribbon shows without its icon during the transition, and
        // transitionAnimationComplete raises the icon.
        if (mEntered.get()) {
            mBreadCrumbRibbon.setVisibility(View.VISIBLE);
            mBreadCrumbRibbon.hideIcon();
        }
    }

    @Override
    public void transitionAnimationComplete() {
        if (mEntered.get()) {
            mBreadCrumbRibbon.animateIconUp();
        }
    }

    @Override
    protected void onListLoaded(String categoryName) {
        // nothing to update once the activity is finishing
        if (isFinishing()) {
            return;
        }

        // The ribbon count comes from the bound adapter, so the adapter must be set before this
        // runs; the index always restarts at 0.
        mBreadCrumbRibbon.setCategoryName(categoryName);
        mBreadCrumbRibbon.setNumTitlesInCategory(getCarousel().getAdapter().getCount());
        mBreadCrumbRibbon.setItemIndexInCategory(0);
        mBreadCrumbRibbon.setIconDrawable(getBreadCrumbIcon());
        super.onListLoaded(categoryName);
    }

    @Override
    protected void onSavedInstanceState(Bundle out) {
        super.onSavedInstanceState(out);
        // The selected item's id is saved so restore can confirm that the saved index still points
        // at the same item.
        final long itemId = getCarousel().getAdapter().getItemId(getCarousel().getSelectedItemPosition());
        out.putLong(SAVE_SELECTION_ITEM_ID, itemId);
        // stash breadcrumb state
        getCarousel().saveStack(out);
        getCarousel().saveTitleStack(out);
        out.putBoolean(SAVE_NESTED, mIsNested);
    }

    @Override
    protected void onRestoredInstanceState(Bundle in) {
        super.onRestoredInstanceState(in);
        // Both values default to -1 when absent.
        int index = in.getInt(SAVE_SELECTION_ITEM_INDEX, -1);
        final long itemId = in.getLong(SAVE_SELECTION_ITEM_ID, -1);

        // check that the item at the saved index is still the saved item
        if (getCarousel().getAdapter().getItemId(index) != itemId) {
            Log.i(TAG, "onRestoredInstanceState: item selection id mismatch");
        } else {
            getCarousel().restoreStack(in);
            getCarousel().restoreTitleStack(in);	
            // The view argument is null; the handler is driven as if the user had selected the
            // restored item.
            mRibbonHandler.onItemSelected(getCarousel(), null, index,
                    getCarousel().getAdapter().getItemId(index));
        }
    }

    @Override 
    protected int getSavedSelectionIndex(Bundle savedInstanceState) {
        // unwrap the stack if there is one        
        int[] stack = getCarousel().readStack(savedInstanceState);
        // When a stack was saved, its first entry is used as the selection index; otherwise the
        // superclass reads its own saved value.
        return (stack == null)? super.getSavedSelectionIndex(savedInstanceState) : stack[0];
    }
    
    @Override
    public void requestFocus() {
        super.requestFocus();

        // Only top-level fragments hide the menu, recording that it was expanded; a nested
        // fragment keeps the state its 2D parent set.
        if (!mIsNested) {
            LauncherMenuActivity activity = (LauncherMenuActivity) getActivity();
            activity.changeMenuState(MenuState.HIDDEN_WAS_EXPANDED);
        }
        if (getCarousel() != null) {
            getCarousel().setEnabled(true);
        }
        // Focus always makes the ribbon visible and displayed, whatever the nesting.
        mBreadCrumbRibbon.setVisibility(View.VISIBLE);
        mBreadCrumbRibbon.display(true);
    }

    /**
     * Called by the parent 2D fragment before any fragment switch; the data is stored first so the
     * onDataReady hook can read it.
     */
    public void attachNestedData(NestedData data, CarouselFragment2D parent, int parentIndex) {
        mIsNested = true;
        // set the breadcrumb data
        mNestedData = data;
        onDataReady(parent, parentIndex);
    }

    /**
     * Empty hook for subclasses, given the parent fragment and the parent's selected row.
     */
    protected void onDataReady(CarouselFragment2D parent, int parentIndex) {
    }

    protected void updateBreadcrumb() {
        mBreadCrumbRibbon.displayUiNavigationState();
    }

    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        // Returns true when the key is consumed here; otherwise the superclass decides.
        switch (keyCode) {
       
            case KeyEvent.KEYCODE_BACK: 
            
            case KeyEvent.KEYCODE_ESCAPE: 
                // Only the first press navigates back; repeats go to the superclass, so holding
                // the key does not climb several levels.
                if (event.getRepeatCount() == 0) {
                	if (mNestedData != null) {
                        // Disabled while the ribbon icon drops, before the fragment leaves.
                        getCarousel().setEnabled(false);
                        load2DCarousel();
                    } else {
                    	
                        loadMainMenu();
                    }
                    return true;
                }
                return super.handleKeyDown(keyCode, event);
            case KeyEvent.KEYCODE_DPAD_LEFT:
            
                // Left moves within the list until the first item; only at position 0 does it
                // navigate.
                if (getCarousel().getSelectedItemPosition() > 0) {
                    return super.handleKeyDown(keyCode, event);
                } 
                
                if (mNestedData != null) {
                    if (event.getRepeatCount() == 0) {
	                    // With a stacked adapter, left pops it only if the setting allows;
	                    // otherwise the press is consumed with no action.
	                    if (getCarousel().inStack()) {
	                        if (LauncherLibrarySettings.getInstance().getNavLeftBehaviorIsBack()) {
	                            getCarousel().popAdapter();
	                        }
	                    } else {
	                        getCarousel().setEnabled(false);
	                        load2DCarousel();
	                    }
                    }
                } else {
                    if (event.getRepeatCount() == 0) {
                        getCarousel().setEnabled(false);
                        loadMainMenu();
                    }
                }
                // Every left press at position 0 is consumed, repeats included.
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // At top level on the first item, right expands the launcher menu.
                if (mNestedData == null && getCarousel().getSelectedItemPosition() <= 0) {
                    getLauncherMenuActivity().changeMenuState(MenuState.EXPANDED);
                }

                // re-enable dimming on the nested adapter
                cancelTransitionTo2DCarousel();
                getCarousel().setEnabled(true);
                return super.handleKeyDown(keyCode, event);
            case KeyEvent.KEYCODE_DPAD_UP:
                // Up acts as back only when the setting is on and the press is not a repeat; every
                // other case falls through to the superclass.
                if (LauncherLibrarySettings.getInstance().isUpButtonGoingBackIn1d()) {
                    if (event.getRepeatCount() == 0) {
                        if (mNestedData != null) {
                            getCarousel().setEnabled(false);
                            load2DCarousel();
                        } else {
                            loadMainMenu();
                        }
                        return true;
                    }
                    return super.handleKeyDown(keyCode, event);
                } else {
                    return super.handleKeyDown(keyCode, event);
                }
            default:
                return super.handleKeyDown(keyCode, event);
        }
    }

    private void cancelTransitionTo2DCarousel() {
        // Runs only when nested with an adapter; a top-level fragment has nothing to dim.
        if (mNestedData != null && mNestedData.adapter != null) {
            mNestedData.adapter.setEnableDimming(true);
        }
    }

    /**
     * Order: play the sound, slide out, reset the selection while keeping the ribbon, leave
     * (clearing mEntered and popping the title), then hide the ribbon and drop its icon.
     */
    private void loadMainMenu() {
        if (getAudioManager() != null) {
            getAudioManager().playBackNavigationSound();
        }

        // slide the carousel out to its unselected position
        getCarousel().animate().translationX(getUnselectedLeftOffset()).setDuration(mSelectAnimationTime).start();
        // reset the selection but keep the ribbon visible
        cleanup(false);
        // mEntered is cleared in the fragment leave case
        onFragmentLeave();

        if (mBreadCrumbRibbon != null) {
            mBreadCrumbRibbon.hide(true);

            mBreadCrumbRibbon.animateIconDown(new BreadCrumbRibbon.BreadCrumbAnimationListener() {
                @Override
                public void animationEnd() {
                    // Runs once the icon drop ends; the activity can be null by then.
                    final LauncherMenuActivity activity = getLauncherMenuActivity();
                    // the fragment may have been re-entered before the animation ended
                    if (!mEntered.get() && activity != null) {
                        // Expands the menu only if the fragment was not re-entered while the
                        // animation ran.
                        activity.changeMenuState(MenuState.EXPANDED);
                    }
                }
            });
        }
    }

    /**
     * Dimming is turned off during the icon drop; completion waits for the animation, or runs at
     * once if there is no ribbon.
     */
    private void load2DCarousel() {
        // disable dimming on the nested adapter
        if (mNestedData != null && mNestedData.adapter != null) {
            mNestedData.adapter.setEnableDimming(false);
        }
        if (mBreadCrumbRibbon != null) {
            mBreadCrumbRibbon.animateIconDown(new BreadCrumbRibbon.BreadCrumbAnimationListener() {
                @Override
                public void animationEnd() {
                    load2DCarouselCompletion();
                }
            });
        } else {
            load2DCarouselCompletion();
        }
    }

    /**
     * The menu is minimized first, then onFragmentLeave switches back to the parent 2D fragment.
     */
    private void load2DCarouselCompletion() {
        final LauncherMenuActivity activity = getLauncherMenuActivity();

        if (getAudioManager() != null) {
            getAudioManager().playBackNavigationSound();
        }

        if (activity != null) {
            activity.changeMenuState(MenuState.MINIMIZED);
        }
        onFragmentLeave();
    }

    @Override
    public void onCategoryChanged(String title) {
        // Keeps the nested title in step, so getFragmentName and the next pushTitle use the new
        // category name.
        if (mNestedData != null) {
            mNestedData.title = title;
        }
        mBreadCrumbRibbon.setCategoryName(title);
    }

    /**
     * Order matters: focus shows the ribbon and enables the carousel, the adapter is bound, then
     * onListLoaded reads the adapter count before the fragment is entered.
     */
    protected void setupCarousel(NestedData data) {
        // display ribbon and grab focus
        requestFocus();
        
        // A carousel already holding a stacked adapter keeps it instead of taking the row's
        // adapter.
        if (!getCarousel().inStack()) {
            getCarousel().setAdapter(data.adapter);	
        }

        // For example, lastVisiblePosition 4 asks the paging view for at least 5 consecutive
        // images.
        if (getCarousel() instanceof PagingCarouselView) {
            ((PagingCarouselView) getCarousel()).setMinimumConsecutiveImages(data.lastVisiblePosition + 1);
        }
        
        // hook up breadcrumb ribbon
        onListLoaded(data.title);
        onFragmentEntered();
        updateBreadcrumb();

    }

    /**
     * The fragment view is made opaque at once; the carousel jumps to the starting x, then slides
     * to zero while fading in, with extraView fading alongside over the same duration.
     */
    protected void animateEntrance(View extraView) {
        final int xstart = getResources().getDimensionPixelSize(R.dimen.carousel_1d_starting_x);
        getView().setAlpha(1f);
        
        final PagingCarouselView carousel = (PagingCarouselView) getCarousel();
        DefaultInterpolator interpolator = new DefaultInterpolator();
        carousel.setTranslationX(xstart);
        // These ViewPropertyAnimator calls are not started explicitly; they run on the next frame.
        carousel.animate().translationX(0f).setDuration(mFragmentEnterExitAnimationTime).setInterpolator(interpolator);
        carousel.animate().alpha(1f).setDuration(mFragmentEnterExitAnimationTime).setInterpolator(interpolator);
        if (extraView != null) {
            extraView.animate().alpha(1f).setDuration(mFragmentEnterExitAnimationTime).setInterpolator(interpolator);
        }
    }

    /**
     * The animator is returned so the caller can chain an end action onto the fade-out.
     */
    protected ViewPropertyAnimator animateExit() {
        return getView().animate().alpha(0f).setDuration(mFragmentEnterExitAnimationTime).setInterpolator(new DefaultInterpolator());
    }

    /**
     * What a parent 2D fragment hands to this fragment when one of its rows is opened.
     */
    public static class NestedData {

        /**
         * Fragment id that onFragmentLeave switches back to.
         */
        public String parent;
        public CarouselAdapter1D adapter;
        /**
         * Mutable: onCategoryChanged overwrites it.
         */
        public String title;
        /**
         * Used to size the paging view's minimum run of images in setupCarousel.
         */
        public int lastVisiblePosition;

        public NestedData(String parent, CarouselAdapter1D adapter, String title,
                int lastVisiblePosition) {
            this.parent = parent;
            this.adapter = adapter;
            this.title = title;
            this.lastVisiblePosition = lastVisiblePosition;
        }

        public NestedData(String parent, CarouselAdapter1D adapter, String title) {
            // Integer.MAX_VALUE stands for an unknown last visible position, the same default
            // CarouselFragment2D uses.
            this(parent, adapter, title, Integer.MAX_VALUE);
        }
    }

    /**
     * Set on the ribbon each time a list finishes loading.
     */
    abstract public Drawable getBreadCrumbIcon();

    /**
     * Compute the current percentage adjustment. For a top-level carousel it
     * follows how far the carousel has slid from its unselected offset; nested
     * carousels always use the full amount.
     *
     * @return the percentage adjustment
     */
    private float getAlignmentAdjustPercentage() {
        // With an unselected offset of 300: translationX 300 gives 0, 150 gives 0.5 and 0 gives 1;
        // nested carousels always return 1.
        return (mNestedData == null) ? Math.abs(getCarousel().getTranslationX() - getUnselectedLeftOffset()) / getUnselectedLeftOffset() : 1f;
    }

    /**
     * Scale the given offset by the current alignment percentage.
     *
     * @param offset the desired left for the current widget
     * @return the adjusted offset
     */
    @Override
    public float getAdjustedOffset(float offset) {
        // For example, at 0.5 a desired left of 80 becomes 40.
        return getAlignmentAdjustPercentage() * offset;
    }

    // true while the carousel is partway through its slide
    @Override
    public boolean isAnimating() {
        // The small margins keep values that have almost reached either end from counting as
        // moving; nested carousels, fixed at 1, are never animating.
        float t = getAlignmentAdjustPercentage();
        return t > 0.001 && t < 0.999;
    }

    /*
     * Loads the carousel data when there is no nested data.
     */
    protected abstract void loadServiceData();
}
