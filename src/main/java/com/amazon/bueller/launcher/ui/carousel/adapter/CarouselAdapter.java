/*
 * Tracks the carousels this adapter is attached to and a list of listeners, and itself acts as a
 * listener that fans each carousel event out to them. Item add, update and remove notices go first
 * to every attached carousel; add and remove then reach the listeners. With no carousel attached,
 * they fall back to notifyDataSetChanged. Void events reach each listener in registration order,
 * while click, long-click and key events stop at the first listener that returns true.
 */
package com.amazon.bueller.launcher.ui.carousel.adapter;

import android.graphics.Rect;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.BaseAdapter;

import com.amazon.bueller.launcher.ui.carousel.CarouselView;
import com.amazon.bueller.launcher.ui.carousel.listener.ICarouselListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class CarouselAdapter extends BaseAdapter implements ICarouselListener {
    private final static String TAG = CarouselAdapter.class.getSimpleName();

    /**
     * Insertion-ordered set: a carousel appears once, and getFirstCarousel returns the earliest
     * attached one still present.
     */
    private final Set<CarouselView<?>> mCarouselList;
    private final List<ICarouselListener> mCarouselListeners;
    /**
     * One all-zero Rect shared by every adapter. getViewPadding hands out this same instance, so a
     * change by one caller would be seen by all.
     */
    static final Rect mNoPaddingRect = new Rect();

    public CarouselAdapter() {
        super();
        mCarouselList = new LinkedHashSet<CarouselView<?>>();
        mCarouselListeners = new ArrayList<ICarouselListener>();
    }

    /**
     * Listeners hear onCarouselViewAdded only the first time a carousel is attached; repeat
     * attaches do nothing.
     */
    public final void attachToView(CarouselView carouselView) {
        if (mCarouselList.add(carouselView)) {
            onCarouselViewAdded(carouselView);
        }
    }

    public void onShow(final CarouselView carouselView) {
        return;
    }

    /**
     * Listeners are told only if the carousel was actually attached.
     */
    public final void detachFromView(CarouselView carousel) {
        if (mCarouselList.remove(carousel)) {
            onCarouselViewRemoved(carousel);
        }
    }

    /**
     * Null and already-registered listeners are ignored, so each listener is called at most once
     * per event.
     */
    public void addListener(ICarouselListener listener) {
        if (listener != null) {
            if (!mCarouselListeners.contains(listener)) {
                mCarouselListeners.add(listener);
            }
        }
    }

    /**
     * A null listener is ignored without a warning.
     */
    public void removeListener(ICarouselListener listener) {
        if (listener != null) {
            // Log to catch incorrect use of removeListener
            if (!mCarouselListeners.remove(listener)) {
                Log.w(TAG, "Attempt to remove listener that wasn't present");
            }
        }
    }

    /**
     * Appends the old adapter's listeners in their order, skipping any already here; the old
     * adapter keeps its own list.
     */
    public void copyListeners(CarouselAdapter oldAdapter) {
        // Copy listeners from oldAdapter list.
        List<ICarouselListener> oldAdapterListenerList = oldAdapter.mCarouselListeners;
        int listenerCount = oldAdapterListenerList.size();
        for (int i = 0; i < listenerCount ; i++) {
            addListener(oldAdapterListenerList.get(i));
        }
    }

    protected final Set<CarouselView<?>> getCarouselList() {
        return mCarouselList;
    }

    protected final CarouselView<?> getFirstCarousel() {
        Iterator<CarouselView<?>> it = getCarouselList().iterator();
        return it.hasNext() ? it.next() : null;
    }

    /**
     * True if any attached carousel is entered; false when none are attached.
     */
    protected final boolean isEntered() {
        boolean result = false;
        for (CarouselView<?> v : getCarouselList()) {
            if (v.isEntered()) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Carousels adjust first, then listeners see the new position.
     */
    public void notifyItemAdded(int position) {
        for (CarouselView<?> v : getCarouselList()) {
            v.onAdapterItemAdded(position);
        }
        onCarouselItemAdded(position);
        // If no carouselList exists, then notify the observers.
        if (getCarouselList().isEmpty()) {
            notifyDataSetChanged();
        }
    }

    /**
     * Unlike add and remove, this sends no listener callback; attached carousels are only asked to
     * refresh the item.
     */
    public void notifyItemUpdated(int position) {
        for (CarouselView<?> v : getCarouselList()) {
            v.requestUpdateItem(position);
        }
        // If no carouselList exists, then notify the observers.
        if (getCarouselList().isEmpty()) {
            notifyDataSetChanged();
        }
    }


    public void notifyItemRemoved(int position) {
        for (CarouselView<?> v : getCarouselList()) {
            v.onAdapterItemRemoved(position);
        }
        onCarouselItemRemoved(position);
        // If no carouselList exists, then notify the observers.
        if (getCarouselList().isEmpty()) {
            notifyDataSetChanged();
        }
    }
    /**
     * This method is used to adjust the current views selection rect to work on the current adapter selection handlers.
     * @param originalWidth expected width of the view for the current adapter
     * @param originalHeight expected height of the view for the current adapter
     * @return the padding expected for the view inside of the carousel
     */
    public android.graphics.Rect getViewPadding (int originalWidth, int originalHeight) {
        return mNoPaddingRect;
    }

    @Override
    public void onCarouselViewAdded(CarouselView<?> carouselView) {
        // Size is reread each pass, so a listener added during dispatch is also called in this
        // round.
        for (int i = 0; i < mCarouselListeners.size(); i++) {
            ICarouselListener listener = mCarouselListeners.get(i);
            listener.onCarouselViewAdded(carouselView);
        }
    }

    @Override
    public void onCarouselViewRemoved(CarouselView<?> carouselView) {
        for (int i = 0; i < mCarouselListeners.size(); i++) {
            ICarouselListener listener = mCarouselListeners.get(i);
            listener.onCarouselViewRemoved(carouselView);
        }
    }

    @Override
    public void onCarouselItemAdded(int itemPosition) {
        for (int i = 0; i < mCarouselListeners.size(); i++) {
            ICarouselListener listener = mCarouselListeners.get(i);
            listener.onCarouselItemAdded(itemPosition);
        }
    }

    @Override
    public void onCarouselItemRemoved(int itemPosition) {
        for (int i = 0; i < mCarouselListeners.size(); i++) {
            ICarouselListener listener = mCarouselListeners.get(i);
            listener.onCarouselItemRemoved(itemPosition);
        }
    }

    @Override
    public void onCarouselItemSelected(CarouselView<?> carouselView, View v, int itemPosition) {
        for (int i = 0; i < mCarouselListeners.size(); i++) {
            ICarouselListener listener = mCarouselListeners.get(i);
            listener.onCarouselItemSelected(carouselView, v, itemPosition);
        }
    }

    @Override
    public boolean onCarouselItemClicked(CarouselView<?> carouselView, View v, int itemPosition) {
        for (int i = 0; i < mCarouselListeners.size(); i++) {
            ICarouselListener listener = mCarouselListeners.get(i);
            // The first listener returning true consumes the click, and later listeners are
            // skipped. The result is false when none claims it or none is registered.
            if (listener.onCarouselItemClicked(carouselView, v, itemPosition)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onCarouselItemLongClicked(CarouselView<?> carouselView, View v, int itemPosition) {
        for (int i = 0; i < mCarouselListeners.size(); i++) {
            ICarouselListener listener = mCarouselListeners.get(i);
            if (listener.onCarouselItemLongClicked(carouselView, v, itemPosition)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onCarouselKeyDown(CarouselView<?> carouselView, View v, int itemPosition, int keyCode, KeyEvent event) {
        for (int i = 0; i < mCarouselListeners.size(); i++) {
            ICarouselListener listener = mCarouselListeners.get(i);
            // Same first-claim rule as clicks.
            if (listener.onCarouselKeyDown(carouselView, v, itemPosition, keyCode, event)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCarouselItemSetup(CarouselView<?> carouselView, View v, int itemPosition, final float selectAmount, final float viewAmount) {
        for (int i = 0; i < mCarouselListeners.size(); i++) {
            ICarouselListener listener = mCarouselListeners.get(i);
            listener.onCarouselItemSetup(carouselView, v, itemPosition, selectAmount, viewAmount);
        }
    }

    @Override
    public void onCarouselItemUpdate(CarouselView<?> carouselView, View v, int itemPosition) {
        for (int i = 0; i < mCarouselListeners.size(); i++) {
            ICarouselListener listener = mCarouselListeners.get(i);
            listener.onCarouselItemUpdate(carouselView, v, itemPosition);
        }
    }
}
