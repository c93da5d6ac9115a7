/*
 * Provides a do-nothing implementation of every ICarouselListener callback, so a subclass such as
 * MiniDetailsManager overrides only the events it needs. The void callbacks have empty bodies and
 * the three boolean callbacks return false, which reports the event as not consumed by this
 * listener.
 */
package com.amazon.bueller.launcher.ui.carousel.listener;

import android.view.KeyEvent;
import android.view.View;

import com.amazon.bueller.launcher.ui.carousel.CarouselView;

public class CarouselListener implements ICarouselListener {

	@Override
	public void onCarouselViewAdded(CarouselView<?> carouselView) {
	}

	@Override
	public void onCarouselViewRemoved(CarouselView<?> carouselView) {
	}
	
	@Override
	public void onCarouselItemAdded(int position) {
	}

	@Override
	public void onCarouselItemRemoved(int position) {
	}
	
	@Override
	public void onCarouselItemSelected(CarouselView<?> carouselView, View coverFlowItem, int position) {
	}
	
	@Override
	public boolean onCarouselItemClicked(CarouselView<?> carouselView, View coverFlowItem, int position) {
		return false;
	}

	@Override
	public boolean onCarouselItemLongClicked(CarouselView<?> carouselView, View coverFlowItem, int position) {
		return false;
	}

	@Override
	public boolean onCarouselKeyDown(CarouselView<?> carouselView, View coverFlowItem, int position, int keyCode,
			KeyEvent event) {
		return false;
	}

	/**
	 * The selection and scrolling fractions are ignored here; MiniDetailsManager reads
	 * selectionFraction to decide when to start and stop its fades.
	 */
	@Override
	public void onCarouselItemSetup(CarouselView<?> carouselView, View coverFlowView, int position,
			float selectionFraction, float scrollingFraction) {
	}
	
	@Override
	public void onCarouselItemUpdate(CarouselView<?> carouselView, View coverFlowView, int position) {
	}

}
