package com.amazon.bueller.launcher.ui.carousel.view;

/**
 * A view shown as an item of a carousel: the carousel scales it towards selected and dims it.
 */
public interface ICarouselItemView {

    /**
     * @param amount how far the item is selected, 0 unselected, 1 selected
     * @return true iff the amount changed
     */
    boolean setSelectAmount(float amount);

    /**
     * @param amount how far the item is dimmed, 0 not dimmed, 1 fully dimmed
     * @return true iff the amount changed
     */
    boolean setDimmedAmount(float amount);

    float getDimmedAmount();
}
