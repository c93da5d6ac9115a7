package com.amazon.bueller.launcher.util;

/**
 * Listener to be notified of loaded data.
 */
public interface IDataLoadedListener {
    /**
     * Called when the primary data has been fully loaded.
     */
    void primaryDataLoaded();
}
