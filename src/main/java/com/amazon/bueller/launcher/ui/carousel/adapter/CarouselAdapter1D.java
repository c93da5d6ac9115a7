/*
 * For carousels whose item views implement ICarouselItemView. During setup it turns the carousel's
 * selection and visibility amounts into dimming and select values on the view, then passes the
 * call on to listeners.
 */
package com.amazon.bueller.launcher.ui.carousel.adapter;

import android.view.View;

import com.amazon.bueller.launcher.ui.carousel.CarouselView;
import com.amazon.bueller.launcher.ui.carousel.view.ICarouselItemView;

public abstract class CarouselAdapter1D<ViewType extends ICarouselItemView> extends CarouselAdapter {
    private boolean mEnableDimming;

    public CarouselAdapter1D() {
        super();
        mEnableDimming = true;
    }

    public void setEnableDimming(boolean enableDimming) {
        mEnableDimming = enableDimming;
    }

    @Override
    public void onCarouselItemSetup(CarouselView<?> carouselView, View v, int itemPosition, float selectedAmount, float viewAmount) {
        // A view not implementing ICarouselItemView fails here with ClassCastException.
        @SuppressWarnings("unchecked")
        ViewType view = (ViewType) v;
        if (view != null) {
            if (mEnableDimming) {
                float dimmedAmount = Math.max(0, viewAmount - selectedAmount);
                view.setDimmedAmount(dimmedAmount);
            }
            // Example: viewAmount 1 and selected 0.3 give dim 0.7 and select 0.3. viewAmount 0.5
            // and selected 0.3 give dim 0.2 and select 0.
            float selectAmount = Math.max(0, viewAmount + selectedAmount - 1.0f);
            view.setSelectAmount(selectAmount);
        }
        super.onCarouselItemSetup(carouselView, v, itemPosition, selectedAmount, viewAmount);
    }
}
