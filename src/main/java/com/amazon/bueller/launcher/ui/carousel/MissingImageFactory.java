package com.amazon.bueller.launcher.ui.carousel;

import com.amazon.bueller.launcher.ui.list.CoverItemProvider;
import com.amazon.sics.IFileIdentifier;

/**
 * Generates a local missing image {@link IFileIdentifier} to be displayed when the fetched image is not available
 */
public abstract class MissingImageFactory {
    /**
     * Returns the local identifier to show in place of an image that could not be fetched for obj.
     */
    public abstract IFileIdentifier getMissingImage(CoverItemProvider<?> obj);
}
