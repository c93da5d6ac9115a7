package com.amazon.bueller.launcher.ui.carousel.minidetails;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.amazon.bueller.launcher.ui.view.FrameLayoutLTR;

/**
 * Holds two mini details views that alternate by carousel position parity, so one can fade out
 * while the other fades in. Alpha and layer type are remembered per slot so they survive inflation
 * and reattachment.
 */
public class MiniDetailsContainer extends FrameLayoutLTR {

	/**
	 * Alphas below one 8-bit step draw nothing visible, so such views skip drawing.
	 */
	private static final float MIN_ALPHA = 1.0f / 255.0f;
	
	private final float[] mViewAlpha = {0.0f, 0.0f};
	private final int[] mViewLayerType = {0, 0};
	private final InflateTask mInflateTask = new InflateTask();
	private boolean mAttachedToWindow = false;
	
	public MiniDetailsContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MiniDetailsContainer(Context context, AttributeSet attrs) {
		// A defStyle of -1 is passed on to the superclass unchanged.
		this(context, attrs, -1);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// Set before reapplying layer types so hardware layers are built now that a window exists.
		mAttachedToWindow = true;
		
		// Mark attached mini details view layers dirty if needed.
		for (int i = 0; i < getChildCount(); ++i) {
			View miniDetailsView = getChildAt(i);
			// Assumes at most two children, matching the two remembered slots.
			setViewLayerTypeImpl(miniDetailsView, mViewLayerType[i]);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		mAttachedToWindow = false;
	}
	
	void setLayoutId(int layoutId, boolean inflateInBackground) {
		if (inflateInBackground) {
			// An AsyncTask runs only once, so background inflation can happen only once per
			// container.
			mInflateTask.execute(layoutId);
		} else {
			mInflateTask.inflateViews(layoutId);
			mInflateTask.addViewsToContainer();
		}
	}

	void setLayoutId(int layoutId) {
		setLayoutId(layoutId, false);
	}
	
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		
		// Clearing alpha and layers on hide keeps stale content from flashing when shown again.
		if (visibility != View.VISIBLE) {
			// Reset alpha value of mini details views when hidden (for updates when visible again).
			for (int i = 0; i < getChildCount(); ++i) {
				setViewAlpha(i, 0.0f);
				setViewLayerType(i, View.LAYER_TYPE_NONE);
			}
		}
	}

	/**
	 * Even positions map to child 0 and odd to child 1, so position 7 uses child 1. Returns null
	 * before inflation finishes.
	 */
	public View getView(int position) {
		// Return mini details view at specified position.
		return getChildAt(position % 2);
	}
	
	public float getViewAlpha(int position) {
		// Return the alpha value of the mini details view at the specified position.
		float alpha = 0.0f;
		if (position >= 0) {
			int viewIndex = position % 2;
			View miniDetailsView = getChildAt(viewIndex);
			// Before the views exist, the remembered alpha is reported instead.
			alpha = ((miniDetailsView != null) ? miniDetailsView.getAlpha() : mViewAlpha[viewIndex]);
		}
		return alpha;
	}

	/**
	 * Negative positions are ignored; the value is stored even if the child is not yet added, and
	 * applied on add.
	 */
	public void setViewLayerType(int position, int layerType) {
		if (position >= 0) {
			// Set view layer type for use when mini details view is added/removed/attached to window.
			int viewIndex = position % 2;
			mViewLayerType[viewIndex] = layerType;
			// Set the view layer type of the mini details view at the specified position if available.
			View miniDetailsView = getChildAt(viewIndex);
			if (miniDetailsView != null) {
				setViewLayerTypeImpl(miniDetailsView, layerType);
			}
		}
	}
	
	public int getViewLayerType(int position) {
		// Return the layer type of the mini details view at the specified position.
		int layerType = View.LAYER_TYPE_NONE;
		if (position >= 0) {
			int viewIndex = position % 2;
			View miniDetailsView = getChildAt(viewIndex);
			layerType = ((miniDetailsView != null) ? miniDetailsView.getLayerType() : mViewLayerType[viewIndex]);
		}
		return layerType;
	}
	
	private void setViewLayerTypeImpl(View miniDetailsView, int layerType) {
		miniDetailsView.setLayerType(layerType, null);
		// Building without a window would have no effect, so it is skipped until attach.
		if (layerType == View.LAYER_TYPE_HARDWARE && mAttachedToWindow) {
			// Force an additional build layer call since the initial call from setLayerType() doesn't
			// build the layer immediately without the view being drawn again even if it is dirty.
			miniDetailsView.buildLayer();
		}
	}
	
	public void setViewAlpha(int position, float alpha) {
		if (position >= 0) {
			// Set view alpha for use when mini details view is added/removed.
			int viewIndex = position % 2;
			mViewAlpha[viewIndex] = alpha;
			// Set the alpha of the mini details view at the specified position if available.
			View miniDetailsView = getChildAt(viewIndex);
			if (miniDetailsView != null) {
				setViewAlphaImpl(miniDetailsView, alpha);
			}
		}
	}

	private static void setViewAlphaImpl(View miniDetailsView, float alpha) {
		miniDetailsView.setAlpha(alpha);
		// Fully transparent views skip drawing entirely.
		miniDetailsView.setWillNotDraw(alpha < MIN_ALPHA);
	}

	/**
	 * Only the first fully opaque child receives the key; a partly faded view gets nothing.
	 */
	public boolean handleKeyDown(Context context, int keyCode, KeyEvent event, IMiniDetailsListener listener) {
		boolean handled = false;
		for (int viewIndex = 0; viewIndex < getChildCount(); ++viewIndex) {
			View miniDetailsView = getChildAt(viewIndex);
			if (miniDetailsView.getAlpha() == 1.0f) {
				IMiniDetailsView miniDetails = (IMiniDetailsView) miniDetailsView;
				handled = miniDetails.handleKeyDown(context, keyCode, event, listener);
				break;
			}
		}
		// Capture down key presses when containing view is shown even when mini details view is not in the stack.
		if (!handled && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			// DPAD_DOWN is always consumed while this container handles keys.
			handled = true;
		}
		return handled;
	}
	
	/**
	 * Asynchronous task that inflates the mini details views.
	 */
	private class InflateTask extends AsyncTask<Integer, Void, Void> {
		/**
		 * One view per slot, filled by inflateViews and handed to the container by
		 * addViewsToContainer.
		 */
		private final View[] mMiniDetails = {null, null};

		@Override
		protected Void doInBackground(Integer... layoutId) {
			// Inflates on a background thread; the views are added to the hierarchy only in
			// onPostExecute on the UI thread.
			inflateViews(layoutId[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Void params) {
			addViewsToContainer();
		}
		
		public void inflateViews(int layoutId) {
			LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			for (int i = 0; i < mMiniDetails.length; ++i) {
				// Inflate an instance of the mini details view for each position in the container.
				// Initialize the mini details alphas to 0.0f so the views don't show garbage between
				// the time the mini details views are set as active and their first draw actually occurs.
				mMiniDetails[i] = layoutInflater.inflate(layoutId, MiniDetailsContainer.this, false);
				// Assumes at least one value was passed to execute.
				mMiniDetails[i].setAlpha(0.0f);
				assert(mMiniDetails[i] instanceof IMiniDetailsView);
			}
		}
		
		public void addViewsToContainer() {
			// Make the inflated mini details views visible in the containing view group.
			removeAllViews();
			for (int i = 0; i < mMiniDetails.length; ++i) {
				View miniDetailsView = mMiniDetails[i];
				addView(miniDetailsView);
				// Reapplies alpha and layer type that were set before the views existed.
				setViewAlphaImpl(miniDetailsView, mViewAlpha[i]);
				setViewLayerTypeImpl(miniDetailsView, mViewLayerType[i]);
			}
		}
	}
}
