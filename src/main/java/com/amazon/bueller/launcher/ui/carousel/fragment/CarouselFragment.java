/*
 * Provides the shared base for launcher menu screens built around a carousel. It inflates the
 * subclass's layout, finds the carousel, spinner, loading text and the empty and failure stub
 * panels, and switches which of them is visible as the subclass reports load start, data, success
 * or failure through the protected callbacks. Subclasses supply loadData, which runs on every show
 * and from the retry button. The selected index is written to the saved Bundle and, after the next
 * successful list load, handed back to onRestoredInstanceState by a runnable posted on the
 * activity's main handler. Joystick motion is blocked for a short delay after the screen is
 * entered, and again once it is left.
 */
package com.amazon.bueller.launcher.ui.carousel.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amazon.bueller.launcher.R;
import com.amazon.bueller.launcher.ui.carousel.CarouselView;
import com.amazon.bueller.launcher.ui.carousel.adapter.CarouselAdapter;
import com.amazon.bueller.launcher.ui.view.ShimmerTextView;
import com.amazon.bueller.launcher.util.CustomTypefaceSpan;
import com.amazon.bueller.launcher.util.FontUtils;
import com.amazon.bueller.launcher.util.Utils;
import com.amazon.bueller.sics.ImageManager;
import com.amazon.device.launcher.LauncherMenuFragment;

import java.lang.ref.WeakReference;

public abstract class CarouselFragment extends LauncherMenuFragment {
    private static final String S_TAG = CarouselFragment.class.getSimpleName();
    /**
     * Key under which onSaveInstanceState stores the selected position; getSavedSelectionIndex
     * reads it back and returns -1 when it is absent.
     */
    protected static final String SAVE_SELECTION_ITEM_INDEX = S_TAG + "_SELECTION_ITEM_INDEX";
    protected static final String SAVE_SELECTION_ITEM_ID = S_TAG + "_SELECTION_ITEM_NAME";

    /**
     * Dimension resource that onActivityCreated resolves into mUnselectedLeftOffset, the
     * carousel's starting horizontal translation.
     */
    private final int mUnselectedDimenId;

    private CarouselView<?> mCarousel;

    /**
     * Posted by onFragmentEntered to re-enable joystick motion after the delay. Every enter and
     * leave removes it first, so only the timer from the latest entry can fire.
     */
    private final Runnable mJoystickInputRunnable = new Runnable() {
        @Override
        public void run() {
            setJoystickInputsEnabled(true);
        }
    };
    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment. It only
     * carries the joystick re-enable runnable; restores go through the activity's main handler
     * instead.
     */
    private final Handler mHandler = new Handler();
    private ImageManager mImageManager = null;
    private ShimmerTextView mLoadingText = null;
    protected View mLoadingTextContainer = null;
    private String mEmptyContainerTitle;
    private String mEmptyContainerSubtitle;

    /**
     * Non-null only while a restore is queued. restoreUiState uses it to avoid queuing a second
     * one, and cleanup removes it from the queue.
     */
    private RestoreUiStateRunnable mRestoreUiStateRunnable;
    /**
     * Bundle waiting to be restored. It is cleared when handed to the restore runnable or by
     * cleanup, so each saved state is restored at most once.
     */
    private Bundle mSavedInstanceState = null;

    private float mUnselectedLeftOffset;
    private ProgressBar mSpinner;
    private ViewStub mEmptyStub;
    private View mEmptyContainer;
    private ViewStub mFailureStub;
    private View mFailureContainer;

    /**
     * Set to false on enter and leave. While it is false, handleGenericMotionEvent swallows
     * joystick-class motion.
     */
    private boolean mJoystickInputsEnabled = true;
    /**
     * Delay in milliseconds before joystick motion is re-enabled after onFragmentEntered. It is
     * read at each entry, so setJoystickInputDelay only affects the next entry.
     */
    private int mJoystickInputDelay = 130;

    protected final int mLayoutId;
    protected final int mCarouselId;

    /**
     * Starts a load, after which the subclass is expected to report back through
     * onListLoadStarted, onDataReceived, onListLoaded or onListLoadFailed. It is called on every
     * show and by the retry button.
     */
    protected abstract void loadData();

    /**
     * Fetches the manager from the activity on first use and caches it. While no activity is
     * attached it returns null, and it keeps asking until it gets a manager.
     */
    protected final ImageManager getImageManager() {
        if (mImageManager == null && getLauncherMenuActivity() != null) {
            mImageManager = getLauncherMenuActivity().getImageManager();
        }
        return mImageManager;
    }

    /**
     * The three ids are only stored here; the layout, views and dimension they name are resolved
     * later in onCreateView and onActivityCreated.
     */
    public CarouselFragment(final int layoutId, final int carouselId, final int unselectedDimenId) {
        mLayoutId = layoutId;
        mCarouselId = carouselId;

        mUnselectedDimenId = unselectedDimenId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // In onCreate we get a chance to learn if we're being recreated from a saved instance
        if (savedInstanceState != null) {
            mSavedInstanceState = savedInstanceState;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup root, final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(mLayoutId, root, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Pick up the saved state here as well, in case onCreate did not receive it
        if (savedInstanceState != null) {
            mSavedInstanceState = savedInstanceState;
        }

        // getView() is non-null here because onCreateView has already returned the inflated
        // layout. The carousel id must exist in that layout, since later calls use mCarousel
        // without a null check; the other views are checked before use.
        mSpinner = (ProgressBar) getView().findViewById(R.id.loading_spinner);
        mCarousel = (CarouselView<?>) getView().findViewById(mCarouselId);
        mEmptyStub = (ViewStub) getView().findViewById(R.id.empty_stub);
        mLoadingText = (ShimmerTextView) getView().findViewById(R.id.loading_text);
        mLoadingTextContainer = getView().findViewById(R.id.container_view);

        mFailureStub = (ViewStub) getView().findViewById(R.id.failure_stub);
        // The title and the retry button below are in the failure panel, so it is inflated now.
        mFailureContainer = Utils.getInflatedStub(mFailureStub, null);
        // The failure panel stays hidden until onListLoadFailed, or the failure branch of
        // onSingleListLoaded, shows it.
        setFailureContainerVisibility(View.GONE);
        // A missing view is tolerated.
        final TextView failedLoadingTitle = (TextView) getView().findViewById(R.id.failed_loading_title);
        if (failedLoadingTitle != null) {
            failedLoadingTitle.setText(getString(R.string.failed_loading_title, getFragmentName()));
        }
        final Button retryButton = (Button) getView().findViewById(R.id.retry_button);
        if (retryButton != null) {
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Retry runs the same loadData used on show. When the subclass then calls
                    // onListLoadStarted, this panel is hidden again.
                    loadData();
                }
            });
        }

        // This class never enables the carousel, and cleanup disables it again.
        mCarousel.setEnabled(false);

        // Set specific carousel attributes
        mUnselectedLeftOffset = getResources().getDimension(mUnselectedDimenId);
        // The carousel starts at the unselected offset, which getUnselectedLeftOffset also
        // returns.
        mCarousel.setTranslationX(mUnselectedLeftOffset);
    }

    /**
     * Final, so subclasses add state only through onSavedInstanceState. That hook runs only when
     * there is a valid position and an adapter; otherwise nothing is written, and a later
     * getSavedSelectionIndex yields -1.
     */
    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        final int position = mCarousel.getSelectedItemPosition();
        // A position of -1 (no selection), or one at or past the item count, writes nothing.
        if ((position < 0) || (position >= mCarousel.getCount())) {
            Log.w(TAG, "onSaveInstanceState: no selection");
        } else {
            final CarouselAdapter adapter = mCarousel.getAdapter();
            if (adapter == null) {
                Log.w(TAG, "onSaveInstanceState: null adapter");
            } else {
                // Save the selected index so we can launch to it in the future
                outState.putInt(SAVE_SELECTION_ITEM_INDEX, position);
                if (Utils.isSafeLoggable(TAG, Log.VERBOSE)) {
                    Log.v(TAG, "onSaveInstanceState: saving selection index: " + position);
                }

                onSavedInstanceState(outState);
            }
        }
    }

    /**
     * Subclass should override this if they have even more state to save.
     */
    protected void onSavedInstanceState(final Bundle outState) {
        if (Utils.isSafeLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onSavedInstanceState");
        }
    }

    /**
     * Subclass should override this if they have even more state to restore.
     */
    protected void onRestoredInstanceState(final Bundle savedInstanceState) {
        if (Utils.isSafeLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onRestoredInstanceState");
        }
    }

    /**
     * Drops any pending restore and detaches the carousel. Because a queued restore is removed
     * through the activity's main handler, getLauncherMenuActivity must be non-null whenever a
     * restore is pending.
     */
    protected void cleanup() {
        // Clear any instance state as we don't need it
        mSavedInstanceState = null;
        if (mRestoreUiStateRunnable != null) {
            final Handler handler = getLauncherMenuActivity().getMainHandler();
            handler.removeCallbacks(mRestoreUiStateRunnable);
            mRestoreUiStateRunnable = null;
        }
        if (mCarousel != null) {
            mCarousel.onLeave();
            mCarousel.setEnabled(false);
        }
    }

    /**
     * Back and D-pad left share one path. A repeat (repeat count above 0) is consumed. The first
     * press plays the back sound but still returns false, so the caller goes on to handle the key.
     * All other keys go to the superclass.
     */
    @Override
    public boolean handleKeyDown(final int keyCode, final KeyEvent event) {
        boolean isHandled = false;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_DPAD_LEFT:
            if (event.getRepeatCount() > 0) {
                // Swallow repeated events, don't pass anything to Activity
                isHandled = true;
            } else {
                // First press: play the back navigation sound
                if (getAudioManager() != null) {
                    getAudioManager().playBackNavigationSound();
                }

            }
            break;

        default:
            // Do default action
            isHandled = super.handleKeyDown(keyCode, event);
            break;
        }
        return isHandled;
    }

    @Override
    public void onFragmentReset() {
        // cleanup clears the saved state and any queued restore first, so the old selection cannot
        // be reapplied after the reset to item 0.
        cleanup();
        if (mCarousel != null) {
            // Reset fragment to first child
            mCarousel.setSelection(0);
        }
        super.onFragmentReset();
    }

    @Override
    public void onFragmentShow() {
        super.onFragmentShow();
        if (mCarousel != null) {
            mCarousel.onShow();
        }
        if (Utils.isSafeLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onFragmentShow: calling loadData");
        }
        // Data is reloaded on every show, not only the first.
        loadData();
    }

    @Override
    public void onFragmentHide() {
        if (mCarousel != null) {
            mCarousel.onHide();
        }
        super.onFragmentHide();
    }

    @Override
    public void onFragmentEntered() {
        // Joystick motion is blocked for mJoystickInputDelay ms after entering, 130 ms by default.
        // Removing the old runnable first stops an earlier entry's timer from re-enabling input
        // too soon.
        mCarousel.onEnter();
        super.onFragmentEntered();

        mHandler.removeCallbacks(mJoystickInputRunnable);
        setJoystickInputsEnabled(false);
        mHandler.postDelayed(mJoystickInputRunnable, mJoystickInputDelay);
    }

    @Override
    public void onFragmentLeave() {
        mCarousel.onLeave();
        super.onFragmentLeave();

        // No re-enable is posted here, so joystick motion stays blocked until the next
        // onFragmentEntered.
        mHandler.removeCallbacks(mJoystickInputRunnable);
        setJoystickInputsEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mCarousel != null) {
            // Images are reloaded on each resume while the carousel exists.
            mCarousel.loadImages();
        }
    }

    /**
     * Called when a list has been loaded.
     */
    protected void onSingleListLoaded() {
        if (mSpinner != null) {
            mSpinner.setVisibility(View.GONE);
        }
        if (mLoadingText != null) {
            mLoadingText.setVisibility(View.GONE);
        }
        mCarousel.setVisibility(View.VISIBLE);
        if (mLoadingTextContainer != null) {
            mLoadingTextContainer.setVisibility(View.GONE);
        }

        // show empty container if no children
        final int visibility = (getCarousel().getAdapter() != null && getCarousel().getAdapter().isEmpty() &&
                mEmptyContainerTitle != null)
                ? View.VISIBLE : View.GONE;
        // The empty and failure panels never show together. With an empty adapter, a title set by
        // setEmptyContainerText selects the empty panel, and no title selects the failure panel.
        // With a null adapter the empty panel stays hidden, and the failure panel shows only when
        // no title is set.
        setEmptyContainerVisibility(visibility);

        setFailureContainerVisibility(showListLoadFailed() ? View.VISIBLE : View.GONE);

        // The restore runs only after the list is in place, so the saved index can be checked
        // against the loaded item count.
        restoreUiState();
    }

    /**
     * Subclass should override this if user should not see a {@link #mEmptyContainer}.
     */
    protected boolean showListLoadFailed() {
        // The condition matches the failure branch in onSingleListLoaded. The RuntimeException is
        // never thrown; passing it to Log.w only records the call stack.
        final boolean shouldShow = (getCarousel().getAdapter() == null || getCarousel().getAdapter().isEmpty())
                && mEmptyContainerTitle == null;
        if (shouldShow) {
            Log.w(TAG, "showListLoadFailed. Ignore this unless you also see an error message on screen. ES-15737", new RuntimeException());
        }
        return shouldShow;
    }

    /**
     * Called when a list load fails.
     */
    protected void onListLoadFailed() {
        Log.w(TAG, "onListLoadFailed. Ignore this unless you also see an error message on screen. ES-15737", new RuntimeException());
        // Unlike onSingleListLoaded, this also hides the carousel itself, leaving only the failure
        // panel visible.
        if (mSpinner != null) {
            mSpinner.setVisibility(View.GONE);
        }
        if (mLoadingTextContainer != null) {
            mLoadingTextContainer.setVisibility(View.GONE);
        }
        if (mLoadingText != null) {
            mLoadingText.setVisibility(View.GONE);
        }
        mCarousel.setVisibility(View.GONE);
        setEmptyContainerVisibility(View.GONE);
        setFailureContainerVisibility(View.VISIBLE);
    }

    /**
     * Called when a list has been loaded.
     */
    protected void onListLoaded(final String listName) {
        // Any failure panel is cleared first. onSingleListLoaded may show it again if the adapter
        // is still null or empty and no empty title is set.
        setFailureContainerVisibility(View.GONE);
        Log.i(TAG, "loaded " + listName);
        onSingleListLoaded();
    }

    /**
     * Called when a list load has started.
     */
    protected void onListLoadStarted() {
        if (mSpinner != null) {
            mSpinner.setVisibility(View.VISIBLE);
        }
        if (mLoadingText != null) {
            final String title = getFragmentName();
            final String loadingText = getString(R.string.loading_with_title, title);
            // lastIndexOf finds the title's last occurrence in the formatted string. For a
            // formatted result "Loading Games" with title "Games" it returns 8, so the bold-italic
            // span covers 8 to 13. When the title is absent (-1), plain text is set instead.
            final int titleStartingIdx = loadingText.lastIndexOf(title);
            if (titleStartingIdx != -1) {
                final SpannableString ss = new SpannableString(loadingText);
                ss.setSpan(CustomTypefaceSpan.getTypefaceSpan(FontUtils.FontType.HelveticaNeueBoldItalic),
                        titleStartingIdx, titleStartingIdx + title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                mLoadingText.setText(ss, TextView.BufferType.SPANNABLE);
            } else {
                mLoadingText.setText(loadingText);
            }
            mLoadingText.setVisibility(View.VISIBLE);
        }
        // The loading container is shown only while no adapter exists, which is the first load.
        // onDataReceived and the load-end callbacks hide it again.
        if (mLoadingTextContainer != null && mCarousel.getAdapter() == null) {
            mLoadingTextContainer.setVisibility(View.VISIBLE);
        }
        setEmptyContainerVisibility(View.GONE);
        setFailureContainerVisibility(View.GONE);
    }

    /**
     * Hides the loading container once the carousel has an adapter; while there is no adapter yet,
     * the container is left as it is.
     */
    protected void onDataReceived() {
        if (mLoadingTextContainer != null && mCarousel.getAdapter() != null) {
            mLoadingTextContainer.setVisibility(View.GONE);
        }
    }

    /**
     * The text is kept in fields even when no container exists yet, and
     * setEmptyContainerVisibility(View.VISIBLE) applies it later. A non-null title also decides,
     * in onSingleListLoaded, whether the empty or the failure panel is shown.
     */
    protected void setEmptyContainerText(final String text, final String subtext) {
        mEmptyContainerTitle = text;
        mEmptyContainerSubtitle = subtext;
        // getEmptyContainer refreshes mEmptyContainer through Utils.getInflatedStub, and the text
        // is applied only if a view comes back.
        if (getEmptyContainer() != null) {
            applyEmptyContainerText();
        }
    }

    /**
     * Uses mEmptyContainer without a null check; both callers reach this method right after
     * refreshing that field. Either text view may be missing from the layout.
     */
    private void applyEmptyContainerText() {
        TextView textView = ((TextView) mEmptyContainer.findViewById(R.id.empty_text));
        if (textView != null) {
            textView.setText(mEmptyContainerTitle);
        }
        textView = ((TextView) mEmptyContainer.findViewById(R.id.empty_subtext));
        if (textView != null) {
            textView.setText(mEmptyContainerSubtitle);
        }
    }

    /**
     * @return true if we are being restored from a saved instance
     */
    protected boolean hasSavedInstanceState() {
        return (mSavedInstanceState != null);
    }

    /**
     * @return the starting left offset for the carousel when it's not selected
     */
    protected float getUnselectedLeftOffset() {
        return mUnselectedLeftOffset;
    }

    /**
     * Stores what Utils.getInflatedStub returns, so the field tracks the current view for the
     * empty stub.
     */
    protected View getEmptyContainer() {
        mEmptyContainer = Utils.getInflatedStub(mEmptyStub, mEmptyContainer);
        return mEmptyContainer;
    }

    protected void setEmptyContainerVisibility(final int visibility) {
        // The field is replaced with the result of each visibility change, so later callers see
        // the same view.
        mEmptyContainer = Utils.setStubVisibility(mEmptyStub, mEmptyContainer, visibility);
        if (visibility == View.VISIBLE) {
            applyEmptyContainerText();
        }
    }

    private void setFailureContainerVisibility(final int visibility) {
        mFailureContainer = Utils.setStubVisibility(mFailureStub, mFailureContainer, visibility);
    }

    /**
     * Queues at most one restore per saved Bundle. An index of -1 (nothing saved) passes the count
     * check and is then rejected by the runnable. An index at or beyond the current count leaves
     * the Bundle in place, so a later, longer load can try again.
     */
    private void restoreUiState() {
        if (isFinishing()) {
            Log.i(TAG, "restoreUiState: fragment being destroyed before we could restore selection");
            return;
        }
        if (hasSavedInstanceState()) {
            // Only schedule a restore if none is pending
            if (mRestoreUiStateRunnable == null) {
                final int indexItem = getSavedSelectionIndex(mSavedInstanceState);
                if (indexItem < mCarousel.getCount()) {
                    mRestoreUiStateRunnable = new RestoreUiStateRunnable(this, mSavedInstanceState, indexItem);
                    // The runnable now holds the saved state, so clear it here
                    mSavedInstanceState = null;
                    final Handler handler = getLauncherMenuActivity().getMainHandler();
                    // Posting instead of calling directly defers the subclass restore until the
                    // current load callback has returned.
                    handler.post(mRestoreUiStateRunnable);
                }
            }
        }
    }

    /**
     * Subclass should override this if they save a different selection state index.
     */
    protected int getSavedSelectionIndex(final Bundle savedInstanceState) {
        // Returns -1 when the key is absent, for example when onSaveInstanceState found no valid
        // selection.
        return savedInstanceState.getInt(SAVE_SELECTION_ITEM_INDEX, -1);
    }

    public CarouselView<?> getCarousel() {
        return mCarousel;
    }

    @Override
    public boolean handleGenericMotionEvent(final MotionEvent event) {
        // Only joystick-class motion is gated; other input sources pass through even while
        // joystick input is disabled.
        if (isJoystickInputEnabled() ||
                ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) == 0)) {
            return super.handleGenericMotionEvent(event);
        } else {
            // pretend to be handled to swallow the event
            return true;
        }
    }

    public boolean isJoystickInputEnabled() {
        return mJoystickInputsEnabled;
    }

    public void setJoystickInputsEnabled(final boolean keyInputsEnabled) {
        this.mJoystickInputsEnabled = keyInputsEnabled;
    }

    public int getJoystickInputDelay() {
        return mJoystickInputDelay;
    }

    public void setJoystickInputDelay(final int joystickInputDelay) {
        this.mJoystickInputDelay = joystickInputDelay;
    }

    /**
     * Holds the fragment weakly, so a queued post does not keep a discarded fragment alive. At run
     * time it rechecks the finishing state, the index range and the adapter, because the list may
     * change between posting and running.
     */
    private static class RestoreUiStateRunnable implements Runnable {
        private final static String TAG = RestoreUiStateRunnable.class.getSimpleName();
        private final WeakReference<CarouselFragment> mFragment;
        private final Bundle mSavedInstanceState;
        private final int mIndexItem;

        RestoreUiStateRunnable(final CarouselFragment fragment, final Bundle savedInstanceState, final int indexItem) {
            mFragment = new WeakReference<>(fragment);
            mSavedInstanceState = savedInstanceState;
            mIndexItem = indexItem;
        }

        @Override
        public void run() {
            try {
                final CarouselFragment fragment = mFragment.get();
                if (fragment == null || fragment.isFinishing()) {
                    Log.i(TAG, "fragment hidden before we could restore selection");
                } else {
                    if (mIndexItem < 0 || (mIndexItem >= fragment.getCarousel().getCount())) {
                        Log.w(TAG, "item index mismatch");
                    } else {
                        final CarouselAdapter adapter = fragment.getCarousel().getAdapter();
                        if (adapter == null) {
                            Log.w(TAG, "null adapter");
                        } else {
                            // Let the subclass restore their appropriate state
                            fragment.onRestoredInstanceState(mSavedInstanceState);
                        }
                    }
                }
            } catch (final Throwable t) {
                // Throwable is caught so that a failure in a subclass's onRestoredInstanceState is
                // logged instead of propagating out of the handler's message loop.
                Log.e(TAG, "restoreUiState: unexpected exception", t);
            }
        }
    }
}
