/*
 * Listens to carousel events and shows a mini details panel for the selected item, using the two
 * alternating views of a MiniDetailsContainer, chosen by position modulo 2. When
 * onCarouselItemSetup sees a new selection settle, it records the item and position and posts a
 * fade-in; when the selection moves away, it cancels the fade-in and fades the old position out.
 * The fade-in binds the item to a container view through configureMiniDetails, which caches
 * position-to-view pairs in mMiniDetailsViews and can hide the panel when the item reports nothing
 * to show. Both fades step alpha on the shared Handler, timed with FrameTime.getNanos, and switch
 * the view to a hardware layer while they run. Key presses go to the container, with one shared
 * MiniDetailsListener relaying focus and clicks back to the item and dimming its cover.
 */
package com.amazon.bueller.launcher.ui.carousel.minidetails;

import android.os.Handler;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;

import com.amazon.bueller.launcher.ui.carousel.CarouselView;
import com.amazon.bueller.launcher.ui.carousel.adapter.CarouselAdapter;
import com.amazon.bueller.launcher.ui.carousel.listener.CarouselListener;
import com.amazon.bueller.launcher.ui.carousel.view.DecoratedCoverView;
import com.amazon.bueller.launcher.ui.carousel.view.ICarouselItemView;
import com.amazon.bueller.launcher.util.FrameTime;

public class MiniDetailsManager<ViewType extends IMiniDetailsView> extends CarouselListener {
	
	/**
	 * Zero delay still posts the fade-in through the handler, so it runs after the current setup
	 * pass rather than inside it.
	 */
	private static final int FADE_IN_DELAY_MS = 0;
	private static final int FADE_IN_DURATION_MS = 150;
	/**
	 * selectionFraction must exceed 1/256 before a fade-in is armed, so an item that has only just
	 * begun to be selected doesn't trigger one.
	 */
	private static final float FADE_IN_SELECTION_THRESHOLD = 1.0f / 256.0f;
	/**
	 * Time for a fade from alpha 1 to 0; FadeOutTransition scales it by the view's current alpha.
	 */
	private static final int FADE_OUT_DURATION_MS = 150;
	private static final int NO_SELECTION = -1;

	/**
	 * One listener instance is reused; setData repoints it at whichever carousel, cover and item
	 * last received a key press or a selection.
	 */
	protected final MiniDetailsManager<ViewType>.MiniDetailsListener mMiniDetailsListener = new MiniDetailsListener();
	private MiniDetailsContainer mMiniDetailsContainer = null;
	/**
	 * Maps a carousel position to the container view bound to it; each view stays under at most
	 * one key because configureMiniDetails removes a view's old key before adding its new one.
	 */
	private final SparseArray<View> mMiniDetailsViews = new SparseArray<View>(2);
	private final MiniDetailsManager<ViewType>.FadeInTransition mFadeIn = new FadeInTransition();
	private final MiniDetailsManager<ViewType>.FadeOutTransition mFadeOut = new FadeOutTransition();
	private final Handler mHandler = new Handler();
	/**
	 * NO_SELECTION means nothing is shown or fading in, and it is this state that lets the next
	 * settled selection arm a fade-in.
	 */
	private int mSelectedPosition = NO_SELECTION;
	private IMiniDetailsProvider<ViewType> mSelectedItem = null;
	/**
	 * Set by configureMiniDetails when the item declines to fill the view; FadeInTransition checks
	 * it to skip animating.
	 */
	private boolean mMiniDetailsHidden = false;
	
	/**
	 * With a null container nothing is inflated; otherwise the container builds its two views from
	 * layoutId.
	 */
	public MiniDetailsManager(MiniDetailsContainer miniDetailsContainer, int layoutId, boolean inflateInBackground) {
		setMiniDetailsContainer(miniDetailsContainer);
		if (getMiniDetailsContainer() != null) {
			getMiniDetailsContainer().setLayoutId(layoutId, inflateInBackground);
		}
	}

	public MiniDetailsManager(MiniDetailsContainer miniDetailsContainer, int layoutId) {
		this(miniDetailsContainer, layoutId, false);
	}
	
	/**
	 * Reads mSelectedItem and mSelectedPosition when it runs, not when posted; with no selection,
	 * start receives a null item and does nothing.
	 */
	private final Runnable mFadeInTask = new Runnable() {
		@Override
		public void run() {
			mFadeIn.start(mSelectedItem, mSelectedPosition);
		}
	};
	
	public void setIsVisible(boolean isVisible) {
		if (getMiniDetailsContainer() != null) {
			// GONE makes the container reset both views to alpha 0 and no layer in its
			// setVisibility.
			getMiniDetailsContainer().setVisibility(isVisible ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Resets all selection and animation state so the next settled selection fades in from
	 * scratch; both container slots, positions 0 and 1, are forced to alpha 0.
	 */
	public void clearMiniDetails() {
		mSelectedItem = null;
		mSelectedPosition = NO_SELECTION;
		mMiniDetailsHidden = false;
		mFadeIn.cancel();
		mFadeOut.cancel();
		mHandler.removeCallbacks(mFadeInTask);
		mMiniDetailsViews.clear();
		if (getMiniDetailsContainer() != null) {
			getMiniDetailsContainer().setViewAlpha(0, 0.0f);
			getMiniDetailsContainer().setViewAlpha(1, 0.0f);
		}
	}
	
	@Override
	public void onCarouselViewAdded(CarouselView<?> carouselView) {
		clearMiniDetails();
	}

	@Override
	public void onCarouselViewRemoved(CarouselView<?> carouselView) {
		clearMiniDetails();
	}
	
	/**
	 * Inserting an item shifts positions, so the cached position-to-view pairs no longer match.
	 */
	@Override
	public void onCarouselItemAdded(int position) {
		// Invalidate mini details views
		mMiniDetailsViews.clear();
	}

	@Override
	public void onCarouselItemRemoved(int position) {
		// Invalidate mini details item & views
		mMiniDetailsListener.mItem = null;
		mMiniDetailsViews.clear();
	}
	
	@Override
	public boolean onCarouselKeyDown(CarouselView<?> carouselView, View coverFlowItem, int position, int keyCode,
			KeyEvent event) {
		// Pass down key press events to mini details when available.
		if (carouselView != null) {
			// The cast throws ClassCastException unless the adapter's item implements
			// IMiniDetailsProvider.
			IMiniDetailsProvider item = (IMiniDetailsProvider) carouselView.getAdapter().getItem(position);
			if (item != null && getMiniDetailsContainer() != null && getMiniDetailsContainer().getVisibility() == View.VISIBLE) {
				mMiniDetailsListener.setData(carouselView, coverFlowItem, item);
				// The container also claims DPAD_DOWN when no fully opaque view handles the key.
				return getMiniDetailsContainer().handleKeyDown(carouselView.getContext(), keyCode, event, mMiniDetailsListener);
			}
		}
		return false;
	}

	@Override
	public void onCarouselItemSetup(CarouselView<?> carouselView, View coverFlowView, int position,
			float selectionFraction, float scrollingFraction) {
		if (carouselView != null) {
			IMiniDetailsProvider<ViewType> item = (IMiniDetailsProvider<ViewType>) carouselView.getAdapter().getItem(position);

			// Fade out the mini details view whenever the selected cover flow item position has changed.
			if (mSelectedPosition != NO_SELECTION && mSelectedPosition != carouselView.getSelectedItemPosition() &&
					selectionFraction < 1.0f) {
				// The selection has moved off the recorded position and this item is not fully
				// selected: drop any pending or running fade-in and fade the old view out from its
				// current alpha.
				mHandler.removeCallbacks(mFadeInTask);
				mFadeIn.cancel();
				mFadeOut.start(mSelectedItem, mSelectedPosition);
				mSelectedItem = null;
				// Clearing the selection here lets the block below arm a fade-in for the new
				// selection in this same call.
				mSelectedPosition = NO_SELECTION;
			}

			// Fade in a mini details view just after a new cover flow item selection.
			if (item != null && mSelectedPosition == NO_SELECTION && selectionFraction > FADE_IN_SELECTION_THRESHOLD &&
					position == carouselView.getSelectedItemPosition() && !carouselView.isLongScrolling() && mMiniDetailsContainer.isShown()) {
				// Reached only by the carousel's selected item, with selectionFraction above 1/256
				// (0.5 qualifies), no long scroll and the container shown; recording the position
				// stops later setup calls from arming the fade again.
				mSelectedItem = item;
				mSelectedPosition = position;
				mMiniDetailsListener.setData(carouselView, coverFlowView, item);
				mHandler.postDelayed(mFadeInTask, FADE_IN_DELAY_MS);
			}
			
			View miniDetailsView = mMiniDetailsViews.get(position);
			if (miniDetailsView != null && miniDetailsView.isFocused() && coverFlowView instanceof ICarouselItemView) {
				// Dim the cover while its mini details view has focus.
				ICarouselItemView coverView = (ICarouselItemView) coverFlowView;
				// Moves the dim halfway toward full: an amount of 0.2 becomes 0.6.
				coverView.setDimmedAmount(0.5f * (1.0f + coverView.getDimmedAmount()));
			}
		}
	}

	@Override
	public void onCarouselItemUpdate(CarouselView<?> carouselView, View coverFlowView, int position) {
		CarouselAdapter adapter = carouselView.getAdapter();
		if (adapter != null) {
			// For the selected position the item is fetched again and rebound with forceConfigure,
			// so the shown view picks up the new data even though a cached view exists.
			if (position == mSelectedPosition) {
				// Rebind updated feed item data with mini details views.
				mSelectedItem = (IMiniDetailsProvider<ViewType>) adapter.getItem(position);
				configureMiniDetails(mSelectedItem, position, true);
			} else if (mMiniDetailsViews.indexOfKey(position) >= 0) {
				// Invalidate any previous mini details that can be reused in the case of wrap around.
				mMiniDetailsViews.remove(position);
			}
		}
	}

	protected MiniDetailsContainer getMiniDetailsContainer() {
		return mMiniDetailsContainer;
	}

	protected void setMiniDetailsContainer(MiniDetailsContainer miniDetailsContainer) {
		mMiniDetailsContainer = miniDetailsContainer;
	}

	/**
	 * Returns the view bound to position, reusing the cached one unless forceConfigure is set, or
	 * null when the item or container is missing or the container isn't VISIBLE.
	 * mMiniDetailsHidden is reset first, so it reflects only this call.
	 */
	@SuppressWarnings("unchecked")
	private View configureMiniDetails(IMiniDetailsProvider item, int position, boolean forceConfigure) {
		mMiniDetailsHidden = false;
		View miniDetailsView = null;

		if (item != null && getMiniDetailsContainer() != null && getMiniDetailsContainer().getVisibility() == View.VISIBLE) {
			// Check for an existing mini details view on the mini details item at the current cover flow position.
			miniDetailsView = mMiniDetailsViews.get(position);
			// Positions of the same parity share one container view: positions 4 and 6 both get
			// slot 0, so binding one unbinds the other.
			if (miniDetailsView == null || forceConfigure) {
				// Bind the given mini details provider (item at position) to an existing mini details view.
				miniDetailsView = getMiniDetailsContainer().getView(position);
				if (miniDetailsView != null) {
					miniDetailsView.setTag(null); // Clear reference to previous mini details item.
					if (item.configureMiniDetails((ViewType)miniDetailsView)) {
						// Update the existing mini details views to account for the new mapping between mini details view and cover flow position.
						int viewIndex = mMiniDetailsViews.indexOfValue(miniDetailsView);
						// The view may still be keyed under an older position; removing that key
						// keeps the view mapped once.
						if (viewIndex >= 0) {
							mMiniDetailsViews.removeAt(viewIndex);
						}
						mMiniDetailsViews.put(position, miniDetailsView);
						((IMiniDetailsView)miniDetailsView).onConfigured();
					} else {
						// Don't show mini details if none of its items are available.
						mMiniDetailsListener.mItem = null; // Don't send callbacks to item that doesn't contain a mini details view.
						// Alpha 0 keeps the unused view invisible, and the hidden flag tells
						// FadeInTransition not to animate it.
						getMiniDetailsContainer().setViewAlpha(position, 0.0f);
						mMiniDetailsHidden = true;
					}
				}
			}
		}
		
		return miniDetailsView;
	}
	
	/**
	 * Relays mini details events to the carousel: entering dims the cover halfway toward full,
	 * leaving undims it and replays a decorated cover's focused animation, and both tell the item
	 * of the focus change and ask the carousel to update.
	 */
	private class MiniDetailsListener implements IMiniDetailsListener {
		private CarouselView mCarouselView = null;
		private View mCoverView = null;
		public IMiniDetailsProvider mItem = null;
		
		public void setData(CarouselView carouselView, View coverView, IMiniDetailsProvider item) {
			mCarouselView = carouselView;
			mCoverView = coverView;
			mItem = item;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void onEnterMiniDetails(View miniDetailsView, int buttonIndex, View buttonView) {
			if (mCoverView instanceof ICarouselItemView) {
				ICarouselItemView itemView = (ICarouselItemView) mCoverView;
				itemView.setDimmedAmount(0.5f * (1.0f + itemView.getDimmedAmount()));
			}
			if (mItem != null) {
				mItem.onMiniDetailsFocusChange((IMiniDetailsView) miniDetailsView, buttonIndex, buttonView);
			}
			if (mCarouselView != null) {
				mCarouselView.requestUpdate();
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onLeaveMiniDetails(View miniDetailsView, int buttonIndex, View buttonView) {
			if (mCoverView instanceof ICarouselItemView) {
				ICarouselItemView itemView = (ICarouselItemView) mCoverView;
				itemView.setDimmedAmount(0.0f);
			}
			if (mCoverView instanceof DecoratedCoverView) {
				((DecoratedCoverView)mCoverView).playFocusedAnimation();
			}
			if (mItem != null) {
				mItem.onMiniDetailsFocusChange((IMiniDetailsView) miniDetailsView, buttonIndex, buttonView);
			}
			if (mCarouselView != null) {
				mCarouselView.requestUpdate();
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onMiniDetailsItemClicked(View miniDetailsView, int buttonIndex,
				View buttonView) {
			// mItem is null after an item removal or a declined configure, so clicks then reach no
			// item.
			if (mItem != null) {
				mItem.onMiniDetailsButtonClick((IMiniDetailsView) miniDetailsView, buttonIndex, buttonView);
			}
		}		
	}
	
	/**
	 * Linear alpha animation driven by the shared Handler: start records the position and resets
	 * the timer, and run advances mTimer by measured elapsed time and reposts itself until
	 * mDuration is reached.
	 */
	private class Transition implements Runnable {
		protected float mDuration;
		protected float mEndAlpha;
		protected float mStartAlpha;
		
		private boolean mAnimating = false;
		private int mPosition = 0;
		private float mTimer = 0.0f;
		private long mLastVSyncNanos = 0;
		
		public int getPosition() {
			return mPosition;
		}
		
		public void start(int position) {
			// A running fade at another position is finished at its end alpha before this one starts.
			if (mAnimating) {
				if (position != mPosition) {
					getMiniDetailsContainer().setViewAlpha(mPosition, mEndAlpha);
				}
				cancel();
			}
			// A zero duration, as for a fade-out of a view already at alpha 0, starts nothing and
			// leaves alpha unchanged.
			if (mDuration > 0.0f) {
				mAnimating = true;
				mPosition = position;
				mTimer = 0.0f;
				mLastVSyncNanos = FrameTime.getNanos();
				// The hardware layer lasts only for the fade; cancel or the final frame sets it
				// back to none.
				getMiniDetailsContainer().setViewLayerType(mPosition, View.LAYER_TYPE_HARDWARE);
				scheduleFrame();
			}
		}
		
		public void cancel() {
			// Clear mini details fade animation.
			if (mAnimating) {
				getMiniDetailsContainer().setViewLayerType(mPosition, View.LAYER_TYPE_NONE);
				mHandler.removeCallbacks(this);
				mAnimating = false;
			}
		}
		
		@Override
		public void run() {
			// Interpolate alpha over time.
			long currentNanos = FrameTime.getNanos();
			// Nanoseconds to milliseconds: a 16,000,000 ns frame adds 16 to mTimer.
			mTimer += (currentNanos - mLastVSyncNanos) / 1e6f;
			// Clamping makes the last frame land exactly on mEndAlpha.
			mTimer = Math.min(mTimer, mDuration);
			mLastVSyncNanos = currentNanos;
			
			float fadeFraction = mTimer / mDuration;
			// Fade-in example: with mTimer at 75 of 150 ms the fraction is 0.5, so alpha is 0 +
			// 0.5 × (1 − 0) = 0.5.
			float alpha = mStartAlpha + fadeFraction * (mEndAlpha - mStartAlpha);
			
			getMiniDetailsContainer().setViewAlpha(mPosition, alpha);
			
			if (mTimer < mDuration) {
				scheduleFrame();
			} else {
				getMiniDetailsContainer().setViewLayerType(mPosition, View.LAYER_TYPE_NONE);
				mAnimating = false;
			}
		}
		
		protected void scheduleFrame() {
			// The fade speed comes from the measured time delta, not from this 1 ms delay, so late
			// frames don't slow the fade.
			mHandler.postDelayed(this, 1);
		}
	}
	
	/**
	 * Keeps its own item and position, apart from the base class's private position, so run can
	 * retry binding the view.
	 */
	private class FadeInTransition extends Transition {
		
		private View mView = null;
		private IMiniDetailsProvider<ViewType> mItem = null;
		private int mPosition = NO_SELECTION;

		public FadeInTransition() {
			super();
			mStartAlpha = 0.0f;
			mEndAlpha = 1.0f;
			mDuration = FADE_IN_DURATION_MS;
		}
		
		public void start(IMiniDetailsProvider<ViewType> item, int position) {
			// Check availability of the mini details view in run().
			if (item != null) {
				mItem = item;
				mPosition = position;
				// The view may be null or the item may decline; when declined the animation isn't
				// started at all.
				mView = configureMiniDetails(item, position, false);

				if (!mMiniDetailsHidden) {
					super.start(position);
				}
			}
		}
		
		@Override
		public void run() {
			// A null view means binding failed, for example before background inflation has added
			// the views; each frame retries until a view appears or the item declines.
			if (mView == null) {
				// Rebind the mini details if not found in case the existing view was unbound/rebound by the container.
				mView = configureMiniDetails(mItem, mPosition, false);

				if (!mMiniDetailsHidden && mView == null) {
					scheduleFrame(); // Check for view again on the next frame.
					return;
				} else if (mMiniDetailsHidden) {
					return; // Don't update hidden/invisible mini details alpha.
				}
			}
			super.run();
		}
		
	}

	private class FadeOutTransition extends Transition {

		public FadeOutTransition() {
			super();
		}

		public void start(IMiniDetailsProvider<ViewType> item, int position) {
			mStartAlpha = getMiniDetailsContainer().getViewAlpha(position);
			mEndAlpha = 0.0f;
			// Duration scales with the current alpha: a view at 0.4 fades out in 150 × 0.4 = 60
			// ms, and a fully shown one takes the whole 150 ms.
			mDuration = FADE_OUT_DURATION_MS * (mStartAlpha - mEndAlpha); // Account for partially faded in views.

			if (item != null) {
				// The item is told it is hidden when the fade begins, not when it ends.
				item.onMiniDetailsHidden();
			}
			
			super.start(position);
		}
		
	}
}
