package com.amazon.bueller.launcher.ui.carousel.view;

/**
 * Decides how the covers of a carousel show while their images load.
 */
public interface CoverLoadPolicy {

    /** @return true if covers show loading tiles until their images are there. */
    boolean getShowLoadingTiles();

    /** @return true if covers show their images from left to right, each after the ones before. */
    boolean getLoadLeftToRight();

    /**
     * @param adapterPosition the cover's position in its adapter
     * @return true if the cover at that position may show its image now
     */
    boolean canShowImage(int adapterPosition);
}
