/*
 * Declares the callbacks a carousel sends to its listeners: a carousel view being added or
 * removed, items being inserted or removed by position, selection, clicks, long clicks and key
 * presses, and per-item setup and update passes.
 */
package com.amazon.bueller.launcher.ui.carousel.listener;

import android.view.KeyEvent;
import android.view.View;

import com.amazon.bueller.launcher.ui.carousel.CarouselView;

public interface ICarouselListener {
	void onCarouselViewAdded(CarouselView<?> carouselView);
	void onCarouselViewRemoved(CarouselView<?> carouselView);
	void onCarouselItemAdded(int position);
	void onCarouselItemRemoved(int position);
	void onCarouselItemSelected(CarouselView<?> carouselView, View coverFlowItem, int position);
	boolean onCarouselItemClicked(CarouselView<?> carouselView, View coverFlowItem, int position);
	boolean onCarouselItemLongClicked(CarouselView<?> carouselView, View coverFlowItem, int position);
	/**
	 * Returns true when the listener handled the key; MiniDetailsManager returns its mini details
	 * container's result here.
	 */
	boolean onCarouselKeyDown(CarouselView<?> carouselView, View coverFlowItem, int position, int keyCode, KeyEvent event);
	/**
	 * MiniDetailsManager compares selectionFraction against a small threshold and against 1.0 to
	 * arm a fade-in or start a fade-out.
	 */
	void onCarouselItemSetup(CarouselView<?> carouselView, View coverFlowView, int position, float selectionFraction, float scrollingFraction);
	void onCarouselItemUpdate(CarouselView<?> carouselView, View coverFlowView, int position);
}
