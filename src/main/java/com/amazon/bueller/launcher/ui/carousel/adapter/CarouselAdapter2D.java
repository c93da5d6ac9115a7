/*
 * Serves rows, each a CarouselRow2D with its own child carousel, kept in display order. Adding and
 * removing rows notifies attached carousels and listeners through the base class, while clear only
 * tells the first attached carousel. During setup it passes dimming and selection to the row and
 * widens its child carousel's spacing as the row becomes selected. Selecting a row refreshes the
 * images of its neighbours.
 */
package com.amazon.bueller.launcher.ui.carousel.adapter;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.bueller.launcher.R;
import com.amazon.bueller.launcher.ui.carousel.CarouselView;
import com.amazon.bueller.launcher.ui.carousel.view.CarouselRow2D;
import com.amazon.bueller.launcher.ui.carousel.view.CarouselView2D;

import java.util.ArrayList;
import java.util.List;

public class CarouselAdapter2D extends CarouselAdapter {
    private final List<CarouselRow2D> mCarouselRows;
    /**
     * Set by showAllRows and cleared by hideAllRows. Rows receive it when building views, so rows
     * created later match the last call.
     */
    private boolean mFragmentShown;

    public CarouselAdapter2D() {
        super();
        mCarouselRows = new ArrayList<CarouselRow2D>();
        mFragmentShown = false;
    }

    @Override
    public int getCount() {
        return mCarouselRows.size();
    }

    @Override
    public CarouselRow2D getItem(int position) {
        // Out-of-range positions give null, which getView and setup turn into no view and no row
        // update.
        CarouselRow2D carouselRow = null;
        if (0 <= position && position < mCarouselRows.size()) {
            carouselRow = mCarouselRows.get(position);
        }
        return carouselRow;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a row's id changes when rows are inserted or removed before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CarouselRow2D row = getItem(position);
        View v = null;
        if (row != null) {
            v = row.createView(convertView, mFragmentShown);
        }
        return v;
    }

    public void add(CarouselRow2D row) {
        mCarouselRows.add(row);
        notifyItemAdded(getCount() - 1);
    }

    public void insert(int position, CarouselRow2D row) {
        // A position outside 0..size throws from List.add before any notification.
        mCarouselRows.add(position, row);
        notifyItemAdded(position);
    }

    public void remove(CarouselRow2D row) {
        // An absent row gives index -1, which remove(int) ignores.
        remove(mCarouselRows.indexOf(row));
    }

    public int indexOf(CarouselRow2D row) {
        return mCarouselRows.indexOf(row);
    }

    public void remove(int location) {
        if (0 <= location && location < mCarouselRows.size()) {
            mCarouselRows.remove(location);
            notifyItemRemoved(location);
        }
    }

    public void clear() {
        // No per-row removal notices are sent; only the first attached carousel, if any, is told.
        mCarouselRows.clear();
        CarouselView2D carousel = getCarouselView2D();
        if (carousel != null) {
            carousel.onAdapterCleared();
        }
    }

    @Override
    public void onCarouselItemSetup(CarouselView<?> carouselView, View v, int itemPosition, float selectAmount, final float viewAmount) {
        // Listeners are called before the row is updated.
        super.onCarouselItemSetup(carouselView, v, itemPosition, selectAmount, viewAmount);
        CarouselRow2D carouselRow = getItem(itemPosition);
        if (carouselRow != null) {
            // Forward information to the CarouselRow2D.
            float dimmedAmount = Math.max(0, viewAmount - selectAmount);
            carouselRow.setDimmedAmount(dimmedAmount);
            carouselRow.setSelectAmount(selectAmount);
            carouselRow.playSelectedAnimation();

            // Set the inter-item spacing for the CarouselView to be a function of the carouselRow selectAmount.
            float selectedAmount = Math.max(0, viewAmount + selectAmount - 1);
            CarouselView<?> childCarouselView = carouselRow.getCarousel();
            Resources res = carouselView.getResources();
            float unselectedSpacing = res.getDimension(R.dimen.item_carousel_view_spacing);
            // Blends linearly from unselectedSpacing at 0 to unselectedSpacing divided by the
            // child's unselected item scale at 1. Example: 20, scale 0.8 and amount 0.5 give
            // 25*0.5 + 0.5*20 = 22.5.
            float currentSpacing = unselectedSpacing / childCarouselView.getUnselectedItemScale() * selectedAmount + (1.0f - selectedAmount) * unselectedSpacing;
            carouselRow.getCarousel().setSpacing(currentSpacing);
        }
    }

    /**
     * Rows without a child carousel are skipped.
     */
    public void showAllRows() {
        mFragmentShown = true;
        for (CarouselRow2D carouselRow : mCarouselRows) {
            if (carouselRow.getCarousel() != null) {
                carouselRow.getCarousel().onShow();
                carouselRow.refreshImages();
            }
        }
    }

    public void hideAllRows() {
        mFragmentShown = false;
        for (CarouselRow2D carouselRow : mCarouselRows) {
            if (carouselRow.getCarousel() != null) {
                carouselRow.getCarousel().onHide();
            }
        }
    }

    private CarouselView2D getCarouselView2D() {
        // Null when nothing is attached; a first carousel of another type throws
        // ClassCastException.
        return (CarouselView2D) getFirstCarousel();
    }

    @Override
    public void onCarouselItemSelected(CarouselView<?> carouselView, View v, int itemPosition) {
        super.onCarouselItemSelected(carouselView, v, itemPosition);
        // Refresh the images of the rows directly before and after the selected one
        for (int offset = -1; offset <= 1; offset += 2) {
            if (itemPosition + offset >= 0 && itemPosition + offset < mCarouselRows.size()) {
                CarouselRow2D neighbor = mCarouselRows.get(itemPosition + offset);
                if (neighbor.getCarousel() != null) {
                    neighbor.refreshImages(true);
                }
            }
        }
    }
}
