package com.amazon.bueller.launcher.ui.list;

/**
 * Told when the range of items worth loading moves.
 */
public interface RegionOfInterestListener {
    /**
     * @param first the first item of the region
     * @param last the item after the last one of the region
     */
    void onRegionOfInterestChanged(int first, int last);
}
