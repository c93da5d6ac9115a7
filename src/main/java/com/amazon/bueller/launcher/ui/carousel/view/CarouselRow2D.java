/*
 * Binds one row of a two-dimensional carousel: a container layout holding a tombstone view and a
 * nested carousel fed by a one-dimensional adapter. createView builds or reuses that container,
 * looks up the nested carousel, wires the adapter, and caches both in fields that the other
 * methods read. The refresh, dimming, selection and animation methods use the container or walk
 * the nested carousel's children, so they need createView to have run first. updateTombstone and
 * refreshTombstone instead skip their work while there is no container. The optional
 * TombstoneController fills in and dims the tombstone view.
 */
package com.amazon.bueller.launcher.ui.carousel.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;

import com.amazon.bueller.launcher.R;
import com.amazon.bueller.launcher.ui.carousel.CarouselView;
import com.amazon.bueller.launcher.ui.carousel.adapter.CarouselAdapter1D;
import com.amazon.bueller.launcher.ui.view.TombstoneView;

public class CarouselRow2D {
    
    private final Context mContext;
    private Object mTombstoneData;
    private final CarouselAdapter1D<?> mAdapter;
    private final int mTombstoneId;
    private TombstoneController mTombstoneController;
    private final String mFragment1DId;
    
    private View mContainer = null;
    private CarouselView<?> mCarousel = null;
    private boolean mKeepViews = true;

    /**
     * Callbacks that fill in the tombstone view: setupTombstone runs when createView binds a
     * container or updateTombstone is called, updateTombstone when refreshTombstone is called, and
     * setTombstoneDimming from setDimmedAmount.
     */
    public static interface TombstoneController {
        public void setupTombstone(final View containerView, final View tombstoneView,
                final Object tombstoneData, CarouselView<?> carousel);
        public void updateTombstone(final View containerView, final View tombstoneView,
            final Object tombstoneData, CarouselView<?> carousel);
        public void setTombstoneDimming(final View tombstoneView, final float percent);
    }
    
    public CarouselRow2D(Context context, Object tombstoneData, 
    		CarouselAdapter1D<?> adapter, int tombstoneId, 
    		TombstoneController tombstoneController) {
    	this(context, tombstoneData, adapter, tombstoneId, tombstoneController, null);
    }
    
    public CarouselRow2D(Context context, Object tombstoneData, 
    		CarouselAdapter1D<?> adapter, int tombstoneId, 
    		TombstoneController tombstoneController, String fragment1DId) {
    	this(context, tombstoneData, adapter, tombstoneId, tombstoneController, fragment1DId, true);
    }
    
    public CarouselRow2D(Context context, Object tombstoneData, 
            CarouselAdapter1D<?> adapter, int tombstoneId, 
            TombstoneController tombstoneController, String fragment1DId, boolean keepViews) {
    	mContext = context;
    	mTombstoneData = tombstoneData;
    	mAdapter = adapter;
    	mTombstoneId = tombstoneId;
    	mTombstoneController = tombstoneController;
    	mFragment1DId = fragment1DId;
    	mKeepViews = keepViews;

    	// Dimming inside the adapter is turned off; this row dims its items itself through
    	// setDimmedAmount.
    	if (mAdapter != null)
    	    mAdapter.setEnableDimming(false);
    }

    public void setTombstoneData(Object newTombstoneData) { 
    	mTombstoneData = newTombstoneData;
    }
    
    public void setTombstoneController(TombstoneController tombstoneController) {
        mTombstoneController = tombstoneController;	    
    }
    
    public View createView(View recycleView, boolean playAnimation) {
    	// A row that already has a container and is not handed a view to recycle returns the
    	// cached one without rebinding the adapter or the tombstone.
    	if (mContainer != null && recycleView == null) {
    		return mContainer;
    	} else {
	        if (recycleView == null) {
	        	// inflate container view
	            LayoutInflater inflater = LayoutInflater.from(mContext);
	            mContainer = inflater.inflate(
	                    R.layout.carousel_2d_row, null, false);
	
	            // inflate specialized tombstone view
	            ViewStub vs = (ViewStub) mContainer.findViewById(R.id.stub_import);
	            // The stub is swapped for the layout given as tombstoneId, so each row type can
	            // supply its own tombstone.
	            vs.setLayoutResource(mTombstoneId);
	            vs.inflate();
	        } else {
	            // A recycled container is rebound below: its nested carousel gets this row's
	            // adapter and its tombstone gets this row's data.
	            mContainer = recycleView;
	        }
	
	        // find carousel
	        mCarousel = (CarouselView<?>) mContainer.findViewById(R.id.paging_carousel_id);
	        
	        // keep no buffered images for the nested carousel
	        if (mCarousel instanceof PagingCarouselView) { 
	            ((PagingCarouselView) mCarousel).setNumBufferImages(0);
	        }
	        
	        // update tombstone with the given data
	        updateTombstone();
	        
	        // register adapter
	        mCarousel.setUnselectedItemScale(1f);
	        mCarousel.setKeepViews(mKeepViews);
	        mCarousel.setAdapter(mAdapter);
	        // The show animation plays only when asked for and when the nested carousel is not
	        // already shown, so rebinding a visible row does not restart it.
	        if (playAnimation && !mCarousel.isShown()) mCarousel.onShow();
	        
	    	return mContainer;
    	}
    }
    
    public View getContainer() {
        return mContainer;
    }
    
    public CarouselView<?> getCarousel() {
    	return mCarousel;
    }

    public CarouselAdapter1D<?> getAdapter() {
    	return mAdapter;
    }

    public Object getTombstoneData() {
        return mTombstoneData;
    }
    
    public void refreshImages() {
        refreshImages(false);
    }
    
    /**
     * With hiddenChildsOnly the covers are refreshed but the list-changed notification is skipped;
     * only children that are DecoratedCoverView are touched.
     */
    public void refreshImages(boolean hiddenChildsOnly) {
        // find all the covers
        for (int t = 0; t < mCarousel.getChildCount(); t++) {
            // child item of the carousel
            View child = mCarousel.getChildAt(t);
            
            // refresh covers 
            if (child instanceof DecoratedCoverView) {
                DecoratedCoverView cover = (DecoratedCoverView) child;
                cover.refreshImages(hiddenChildsOnly);
            }
        }
        
        // notify adapter again for changes
        if (!hiddenChildsOnly) {
            mCarousel.notifyListChanged();
        }
    }
    
    /**
     * Dims the tombstone through the controller, if there is one, and every child that implements
     * ICarouselItemView; other children are left unchanged.
     */
    public void setDimmedAmount(float amount) {
        // update amount
        if (mTombstoneController != null) {
            mTombstoneController.setTombstoneDimming(mContainer.findViewById(R.id.stub_view), amount);
        }
        
        for (int t = 0; t < mCarousel.getChildCount(); t++) {
            // child item of the carousel
            View child = mCarousel.getChildAt(t);
            
            if (child instanceof ICarouselItemView) {
                ICarouselItemView cover = (ICarouselItemView) child;
                cover.setDimmedAmount(amount);
            }
            
        }
    }
    
    /**
     * Unlike setDimmedAmount, selection is applied only to the carousel's children and never to
     * the tombstone.
     */
    public void setSelectAmount(float selectAmount) {
        // update amount
        for (int t = 0; t < mCarousel.getChildCount(); t++) {
            // child item of the carousel
            View child = mCarousel.getChildAt(t);
            
            // update selection
            if (child instanceof ICarouselItemView) {
                ICarouselItemView cover = (ICarouselItemView) child;
                cover.setSelectAmount(selectAmount);
            }
            
        }
    }

    /**
     * Does nothing unless the view at stub_view is a TombstoneView.
     */
    public void playSelectedAnimation() {
        View tombstoneView = mContainer.findViewById(R.id.stub_view);
        if (tombstoneView instanceof TombstoneView) {
            ((TombstoneView) tombstoneView).setupAndPlayAnimation();
        }
    }
    
    /**
     * Calls the controller's setupTombstone, while refreshTombstone below calls its
     * updateTombstone. Both pass the container, the view at stub_view, the tombstone data and the
     * nested carousel.
     */
    public void updateTombstone() {
        // tombstone is optional
        if (mTombstoneController != null && mContainer != null) {
            // update tombstone view with the tombstone data
            mTombstoneController.setupTombstone(mContainer, mContainer.findViewById(R.id.stub_view), mTombstoneData, mCarousel);	
        }
    }

    public void refreshTombstone() {
        // tombstone is optional
        if (mTombstoneController != null && mContainer != null) {
            // update tombstone view with the tombstone data
            mTombstoneController.updateTombstone(mContainer, mContainer.findViewById(R.id.stub_view), mTombstoneData, mCarousel); 
        }
    }
    
    public String getFragment1DId() {
        return mFragment1DId;
    }
}
