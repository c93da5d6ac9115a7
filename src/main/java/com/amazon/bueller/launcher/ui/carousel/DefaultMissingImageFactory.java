/*
 * Supplies one placeholder image identifier for covers whose image is unavailable. The constructor
 * registers a fixed asset name with a bundled drawable in ResourceImageLoader. getMissingImage
 * resolves that same path through the ImageManager for every cover, whichever asks.
 */
package com.amazon.bueller.launcher.ui.carousel;

import android.content.Context;

import com.amazon.bueller.launcher.R;
import com.amazon.bueller.launcher.ui.list.CoverItemProvider;
import com.amazon.bueller.launcher.util.ResourceImageLoader;
import com.amazon.bueller.sics.ImageManager;
import com.amazon.sics.IFileIdentifier;

public class DefaultMissingImageFactory extends MissingImageFactory {
    private static DefaultMissingImageFactory sInstance = null;
    private final Context mContext;
    private final ImageManager mImageManager;

    private static final String sUnknown = "missing_image_unknown.png";

    public DefaultMissingImageFactory(Context context, ImageManager imageManager) {
        super();

        mContext = context;
        mImageManager = imageManager;

        ResourceImageLoader resourceImageLoader = ResourceImageLoader.getInstance(mContext);
        resourceImageLoader.register(resourceImageLoader.getPath(sUnknown), R.drawable.missing_image_unknown);
    }

    /**
     * Created on first call; the context and image manager from that call are kept, and later
     * arguments are ignored.
     */
    public static DefaultMissingImageFactory getInstance(Context context, ImageManager imageManager) {
        if (sInstance == null) {
            sInstance = new DefaultMissingImageFactory(context, imageManager);
        }
        return sInstance;
    }

    @Override
    public IFileIdentifier getMissingImage(CoverItemProvider<?> obj) {
        ResourceImageLoader resourceImageLoader = ResourceImageLoader.getInstance(mContext);
        return mImageManager.getImageId(resourceImageLoader.getPath(sUnknown));
    }
}
