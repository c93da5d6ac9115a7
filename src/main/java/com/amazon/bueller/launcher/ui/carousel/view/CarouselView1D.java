/*
 * Single-row carousel view that turns category-change listening and image refreshing into no-ops
 * and swaps its background depending on whether it has items.
 */
package com.amazon.bueller.launcher.ui.carousel.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.amazon.bueller.launcher.R;
import com.amazon.bueller.launcher.ui.carousel.CarouselView;
import com.amazon.bueller.launcher.ui.carousel.adapter.CarouselAdapter;
import com.amazon.bueller.launcher.ui.carousel.adapter.CarouselAdapter1D;
import com.amazon.bueller.launcher.ui.list.OnCategoryChangeListener;

public class CarouselView1D extends CarouselView<CarouselAdapter1D> {

    public CarouselView1D(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CarouselView1D(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    public void setAdapter(CarouselAdapter adapter) {
        super.setAdapter(adapter);
    
        // A null or empty adapter gets the list background selector drawable, so the row still
        // shows something; a row with items is transparent. The background is chosen only when an
        // adapter is set, not when its count later changes.
        if (getAdapter() == null || getAdapter().getCount() == 0) {
            setBackgroundResource(R.drawable.list_background_selector);
        } else {
            setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void setOnCategoryChangeListener(OnCategoryChangeListener listener) {}
    
    @Override
    public OnCategoryChangeListener getOnCategoryChangeListener() {
        return null;
    }
    
    @Override
    public void refreshImages() {};
    
}
