/*
 * Outer carousel of a two-level layout in which each child holds a nested carousel under
 * paging_carousel_id. loadImages, onShow and onHide run on this carousel first and are then
 * forwarded to every nested carousel found. allImagesLoaded reports loaded only when each nested
 * PagingCarouselView has all its images. Category listeners are ignored, refreshImages just
 * requests an update, and the center and enter keys are left unhandled.
 */
package com.amazon.bueller.launcher.ui.carousel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import com.amazon.bueller.launcher.R;
import com.amazon.bueller.launcher.ui.carousel.CarouselView;
import com.amazon.bueller.launcher.ui.carousel.adapter.CarouselAdapter;
import com.amazon.bueller.launcher.ui.carousel.adapter.CarouselAdapter2D;
import com.amazon.bueller.launcher.ui.list.OnCategoryChangeListener;

public class CarouselView2D extends CarouselView<CarouselAdapter2D> {

    private boolean mAllImagesLoaded = false;

    public CarouselView2D(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public CarouselView2D(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * Returns false when there are no children. Children without a nested carousel, or whose
     * nested one is not a PagingCarouselView, count as loaded. Example: with three rows where the
     * second row's paging carousel has not loaded all its images, the loop stops at the second row
     * and returns false.
     */
    protected boolean allImagesLoaded() {
        // nested carousel, check all
        boolean loaded = false;
        if (getChildCount() != 0) {
            loaded = true;
            for (int i = 0; i < getChildCount(); i++) {
                // find nested carousel
                View carousel = getChildAt(i).findViewById(R.id.paging_carousel_id);
                if (carousel == null) continue;
                
                // if any nested carousel is not fully loaded, neither is this one
                if (carousel != null 
                    && carousel instanceof PagingCarouselView) {
                    PagingCarouselView pagingCarousel = (PagingCarouselView) carousel;
                    if (pagingCarousel != null && !pagingCarousel.getAllImagesLoaded()) {
                        loaded = false;
                        break;
                    }
                }
            }
        } 
        
        return loaded;
    }

    @Override
    public void setAdapter(CarouselAdapter adapter) {
        super.setAdapter(adapter);
        mAllImagesLoaded = false;
    }
    
    @Override
    public void setOnCategoryChangeListener(OnCategoryChangeListener listener) {}
    
    @Override
    public OnCategoryChangeListener getOnCategoryChangeListener() {
        return null;
    }
    
    @Override
    public void refreshImages() {
        requestUpdate();
    }
    
    @Override
    public void loadImages() {
        // The base load runs first; then each nested carousel found under this carousel's current
        // children loads its own images.
        super.loadImages();
        
        // update children
        for (int i = 0; i < getChildCount(); i++) {
            // find nested carousel
            CarouselView<?> carousel = (CarouselView<?>) getChildAt(i).findViewById(R.id.paging_carousel_id);
            if (carousel != null) carousel.loadImages();
        }
    }

    @Override
    public void onShow() {
        super.onShow();
        
        // update visibility for the children
        for (int i = 0; i < getChildCount(); i++) {
            // find nested carousel
            CarouselView<?> carousel = (CarouselView<?>) getChildAt(i).findViewById(R.id.paging_carousel_id);
            if (carousel != null) carousel.onShow();
        }
    }

    @Override
    public void onHide() {
        super.onHide();
        
        // update visibility for the children
        for (int i = 0; i < getChildCount(); i++) {
            // find nested carousel
            CarouselView<?> carousel = (CarouselView<?>) getChildAt(i).findViewById(R.id.paging_carousel_id);
            if (carousel != null) carousel.onHide();
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean processed = false;
        
        // Center and enter return false without reaching the base handler, so this carousel
        // neither consumes nor acts on them and the key event goes on to other handlers; every
        // other key uses the base behavior.
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_ENTER:
            // not handled here
            processed = false;
            break;
        default:
            processed = super.onKeyDown(keyCode, event);
            break;
        }
        
        return processed;
    }
}
