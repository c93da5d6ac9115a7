package com.amazon.bueller.sics;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.util.LruCache;

import com.amazon.bueller.launcher.util.ImageURLHelper;
import com.amazon.bueller.launcher.util.ResourceImageLoader;
import com.amazon.bueller.launcher.util.ServiceRequestPriority;
import com.amazon.sics.FileIdentifiers;
import com.amazon.sics.IFileIdentifier;
import com.amazon.sics.ISicsCache;
import com.amazon.sics.ISicsConfig;
import com.amazon.sics.ISicsImage;
import com.amazon.sics.ISicsObserver;
import com.amazon.sics.SicsCaches;
import com.amazon.sics.SicsConfigs;
import com.amazon.sics.SicsError;
import com.amazon.sics.SicsException;
import com.amazon.sics.SicsImageState;
import com.amazon.sics.SicsLogLevel;
import com.amazon.sics.SicsMode;
import com.amazon.sics.SicsOperationProgress;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.URLCodec;

/**
 * This class manages the downloading and caching of media images.
 * <p>
 * Images are loaded through SICS.  This class handles URL transformations,
 * retries, pre-loading and the other common tasks associated with loading
 * cover art asynchronously.
 */
public class ImageManager implements ISicsObserver {

    private static final int DEFAULT_IN_MEMORY_COUNT = 105;
    private static final int DEFAULT_ON_DISK_COUNT = 1000;

    /** The tag name for logging. */
    private static final String TAG = ImageManager.class.getSimpleName();

    /** Set to make this the instance used by all library items. */
    private static ImageManager sGlobalImageManager;

    /** Downloads pending for longer than this are reported by the cleanup. */
    private static final int DOWNLOAD_METRIC_CUTOFF_MS = (int) TimeUnit.SECONDS.toMillis(30);

    private final Context mContext;

    /** The amount of time between logging of SICS cache statistics. */
    private final long mSicsCacheLogInterval;

    /** The delay before cache cleanups. */
    private final long mSicsCacheCleanupDelay;

    /** A listener for when an image's download finishes. */
    private ImageDownloadListener mImageDownloadListener;

    /**
     * Any images downloaded that are larger than these values will be resized
     * by SICS to this size (in order to limit memory consumption).
     */
    private static final int SICS_DT_MAX_IMAGE_WIDTH  = 4096;
    private static final int SICS_DT_MAX_IMAGE_HEIGHT = 4096;
    private static final int SICS_MAX_IMAGE_WIDTH     =  750;
    private static final int SICS_MAX_IMAGE_HEIGHT    =  480;

    /** A default size for the LRU cache. */
    private static final int DEFAULT_LRU_CACHE_SIZE = 99;

    /**
     * This percentage (expressed as a float) determines how much of the LRU
     * cache will be trimmed when we receive a trim memory request.
     */
    private static final float DEFAULT_TRIM_CACHE_AMOUNT = 0.5f;

    /**
     * A background instruction applied when processing hero covers.
     */
    private static final String BACKGROUND_PROCESSING_INSTRUCTION =
            "UX1600_UY1100_CR0,0,1600,900_SR960,540_";

    public enum UrlParams {
        NONE,
        FOR_CAROUSEL,
        FOR_BACKGROUND;
    }

    /** The object that manages the interface between ourselves and SICS. */
    private ISicsCache mSicsCache;

    /** A LRU cache that will be used to help in managing images. */
    private final LoadedImageLruCache mLruCache;

    /** A set of images that are pinned and should be treated as though they are always needed. */
    private final PinnedImageList mPinnedImages = new PinnedImageList();

    /**
     * The current download priority (increments every time a request is made
     * through the ImageManager).
     */
    private final AtomicLong mCurrentPriority;

    /*
     * A map that stores requests that were made before SICS is ready and may
     * need to be released later.
     */
    private final Map<IFileIdentifier, ImageLoadParams> mPendingRequests =
            new HashMap<IFileIdentifier, ImageLoadParams>();

    private final ResourceImageLoader mResourceImageLoader;
    private final ResourceImageLoader.Callback mResourceImageCallback;

    private static final int PINNED_ITEMS = 6;

    /**
     * Contains image load parameters on hold for resource images that are
     * still being loaded.
     */
    private final Map<String, ImageLoadParams> mPendingResourceImages =
            new HashMap<String, ImageLoadParams>();

    /** A collection of images that need to be retried after hitting SICS errors. */
    private final Handler mHandler = new Handler();
    private final Set<ISicsImage> mImagesToRetry =
            new HashSet<ISicsImage>();
    private boolean mRetryScheduled = false;
    /**
     * Runs on the handler thread once per batch; the flag is cleared first so errors raised during
     * these retries schedule a new pass. Each image gets at most MAX_RETRIES retries before
     * observers are told of the final error and it leaves the LRU.
     */
    private final Runnable mRetryRunnable = new Runnable() {
        @Override
        public void run() {
            mRetryScheduled = false;
            Iterator<ISicsImage> iter = mImagesToRetry.iterator();
            while (iter.hasNext()) {
                ISicsImage image = iter.next();
                if (!retry(image)) {
                    // Raise an error on the last retry.
                    ImageData imageData = mImageData.get(image.getFileIdentifier());
                    if (imageData != null && !imageData.observers.isEmpty()) {
                        ArrayList<ImageManagerObserver> observerList =
                                new ArrayList<ImageManagerObserver>(imageData.observers);
                        for (ImageManagerObserver observer : observerList) {
                            observer.onSicsError(image);
                        }
                    }
                    mLruCache.remove(image.getFileIdentifier()); // Release this item if necessary.
                }
                // Every image leaves the set after one attempt; a retried image that fails again
                // is added back by onSicsError.
                iter.remove();
            }
        }
    };

    private static final int MAX_RETRIES = 5;
    private static final int MAX_RETRY_DELAY_MS = 1000;

    /** Codec used for URL-style encoding of download paths. */
    private final URLCodec mCodec = new URLCodec();

    private ImageManagerBackgroundTasks mBackgroundTasks;

    /** A mapping between ImageManagerObservers and the file identifiers for session images. */
    private final ImageDataTable mImageData = new ImageDataTable();

    /**
     * True if SICS is ready, false otherwise.  Once SICS is ready it will not be set false again.
     */
    private boolean mSicsReady = false;

    /** The cache keyed off of (URL, param) pairs that contains an IFileIdentifier. */
    private final ImageIdCache mImageIdCache = new ImageIdCache();

    /**
     * Constructor using the default settings.
     *
     * @param context the context
     * @param downloadDir the download directory
     * @param cacheName the cache name
     */
    public ImageManager(
            final Context context,
            final File downloadDir,
            final String cacheName) {
        this(context, downloadDir, cacheName, -1, -1, DEFAULT_IN_MEMORY_COUNT, DEFAULT_ON_DISK_COUNT);
    }

    /**
     * Constructor, includes settings for logging and cache size.
     *
     * @param context the context
     * @param downloadDir the download directory
     * @param cacheName the cache name
     * @param sicsCacheLogInterval amount of time between sics cache stat logging
     * @param sicsCacheCleanupDelay delay before cache cleanup
     * @param inMemory number of images to keep in memory
     * @param onDisk number of images to keep on disk
     */
    public ImageManager(
            final Context context,
            final File downloadDir,
            final String cacheName,
            final long sicsCacheLogInterval,
            final long sicsCacheCleanupDelay,
            final int inMemory,
            final int onDisk) {

        mContext = context;
        mSicsCacheLogInterval = sicsCacheLogInterval;
        mSicsCacheCleanupDelay = sicsCacheCleanupDelay;
        mCurrentPriority = new AtomicLong(0);
        // The LRU holds only the unpinned share of in-memory slots; with the default 105 in memory
        // and 6 pinned it tracks 99 images. An inMemory value of 6 or less gives a non-positive
        // size, which LruCache rejects.
        mLruCache = new LoadedImageLruCache(inMemory - PINNED_ITEMS);

        // Check if we are in direct texture mode
        final int maxImageWidth;
        final int maxImageHeight;

        // Direct texture mode lets SICS keep images up to 4096 square; otherwise they are limited
        // to 750 by 480. URL dimensions always use the smaller size.
        final String confMode =
            (SicsMode.autoDetect(context) == SicsMode.DirectTexture)
                ? "direct texture"
                : "jpg";

        if (confMode.equals("direct texture")) {
            maxImageWidth = SICS_DT_MAX_IMAGE_WIDTH;
            maxImageHeight = SICS_DT_MAX_IMAGE_HEIGHT;
        } else {
            maxImageWidth = SICS_MAX_IMAGE_WIDTH;
            maxImageHeight = SICS_MAX_IMAGE_HEIGHT;
        }

        // Create SICS configuration object and cache
        SicsConfigs.Builder builder = new SicsConfigs.Builder(context, cacheName, onDisk, inMemory, maxImageWidth, maxImageHeight);
        builder.setDlCacheDir(downloadDir);
        builder.setLogLevel(SicsLogLevel.Error);
        ISicsConfig sicsConfig = builder.build();

        ImageURLHelper.initialize(SICS_MAX_IMAGE_WIDTH, SICS_MAX_IMAGE_HEIGHT);

        try {
            // If creation fails, mSicsCache stays null and registerObserver below throws.
            mSicsCache = SicsCaches.createCache(sicsConfig);
        } catch (SicsException e) {
            Log.e(TAG, "Error creating SICS image cache.", e);
        }

        mSicsCache.registerObserver(this);

        // The ResourceImageLoader singleton is initialized here, so it is
        // available once the ImageManager has been created.
        mResourceImageLoader = ResourceImageLoader.getInstance(context);
        mResourceImageCallback = new ResourceImageLoader.Callback() {
            @Override
            public void onResourceImageLoaded(String imageName) {
                // The callback only acts on names still pending; a name released meanwhile is
                // ignored. updateLru is false because the LRU was already handled when the request
                // was first made.
                ImageLoadParams params = mPendingResourceImages.get(imageName);
                if (params != null) {
                    // Load without updating the LRU.
                    loadImage(getImageId(imageName), params.desiredState,
                            params.priority, false);
                    mPendingResourceImages.remove(imageName);
                }
            }
        };

    }  /* End of 7-param constructor */


    /*
     * Retries loading an image that previously had an error.
     */
    public boolean retry(ISicsImage image) {
        // The request is stored on the image by setImageRequest; an image never requested through
        // this class has none and cannot be retried.
        ImageRequest ir = (ImageRequest) image.getUserObject();
        if (ir == null) {
            Log.w(TAG, "Could not retry SICS image load, internal problem encountered.");
            return false;
        }
        ir.incrementRetryCount();
        image.getFileIdentifier();
        // With MAX_RETRIES 5, the sixth failure returns false and stops retrying.
        if (ir.getRetryCount() <= MAX_RETRIES) {
            Log.w(TAG, "Retrying SICS load, retry number " + ir.getRetryCount());
            transactImageFromRequest(image, "ImageManager.retry");
        } else {
            Log.e(TAG, "Failed to load image, max retries reached.");
            return false;
        }
        return true;
    }

    /**
     * Sets the instance of ImageManager that the framework will use.
     *
     * @param imageManager the image manager
     */
    public static void setInstance(ImageManager imageManager) {
        sGlobalImageManager = imageManager;
    }

    /**
     * Gets the instance of ImageManager that the framework uses.
     *
     * @return the ImageManager instance or null if one has not been set.
     */
    public static ImageManager getInstance() {
        return sGlobalImageManager;
    }

    /**
     * Constructor with the default cache capacity.
     *
     * @param context the context
     * @param downloadDir the download directory
     * @param cacheName the cache name
     * @param sicsCacheLogInterval amount of time between SICS cache statistic logs
     * @param sicsCacheCleanupDelay the delay before cleanup of the SICS cache
     */
    public ImageManager(
            final Context context,
            final File downloadDir,
            final String cacheName,
            final long sicsCacheLogInterval,
            final long sicsCacheCleanupDelay) {
        this(context, downloadDir, cacheName,
                sicsCacheLogInterval, sicsCacheCleanupDelay,
                DEFAULT_IN_MEMORY_COUNT, DEFAULT_ON_DISK_COUNT);
    }

    public void clearDiskCache() {
        if (mBackgroundTasks != null) {
            mBackgroundTasks.doCacheCleanup(0);
        }
    }

    /**
     * Increments the current priority, so that subsequent HIGH and MEDIUM
     * requests are placed above earlier ones.
     */
    public void incrementPriority() {
        // Steps of 2 keep room for MEDIUM at current minus 1, so after one increment HIGH is 2,
        // MEDIUM is 1 and LOW stays 0; every later HIGH request outranks every earlier one.
        mCurrentPriority.addAndGet(2);
    }

    /**
     * Returns the ISicsCache instance for this ImageManager.
     *
     * @return the SICS cache
     */
    public ISicsCache getSicsCache() {
        return mSicsCache;
    }

    /**
     * Gets the image cache directory.
     *
     * @return the cache directory
     */
    public String getCacheDir() {
        return mSicsCache.getConfig().getDlCacheDir().getPath();
    }

    /*
     * Sets a listener for images that are downloaded.
     */
    public void setImageDownloadListener(ImageDownloadListener listener) {
        mImageDownloadListener = listener;
    }

    /**
     * Gets a listener to handle download events.
     */
    public ImageDownloadListener getImageDownloadListener() {
        return mImageDownloadListener;
    }

    // ------------------------------------------------------------------------
    // Code specific to the business logic of the application.
    // ------------------------------------------------------------------------

    /**
     * Returns a SICS image for an IFileIdentifier.
     * <p>
     * This should only be used if the other two functions do not fullfill your needs.
     *
     * @see ImageManager#bindImage(IFileIdentifier, ImageManagerObserver)
     * @see ImageManager#unbindImage(IFileIdentifier, ImageManagerObserver)
     *
     * @param id the image identifier
     *
     * @return a SICS image
     */
    public ISicsImage getSicsImage(final IFileIdentifier id) {

        ISicsImage result = null;

        if (id != null && mSicsReady) {

            try {
                result = mSicsCache.get(id);
            } catch (SicsException e) {
                Log.w(TAG, "Sics exception in ImageManager.getSicsImage", e);
            }

        }

        return result;

    }  /* End of function getSicsImage. */

    /**
     * Given original cover url, returns download path used for SICS cache.
     *
     * @param originalUrl the original url
     *
     * @return a download path, or null on failure
     */
    private String getDownloadPath(final String originalUrl) {

        String downloadPath = null;

        try {

            final String cacheDir = getCacheDir();
            // URL-encoding turns every slash and other reserved character of the URL into a single
            // flat file name inside the cache directory; getUrlFromFile reverses this.
            final String encodedUrl = mCodec.encode(originalUrl, "UTF-8");
            StringBuilder sb = new StringBuilder(
                    cacheDir.length() + File.separator.length() + encodedUrl.length());
            sb.append(cacheDir).append(File.separator).append(encodedUrl);
            downloadPath = sb.toString();

        } catch (UnsupportedEncodingException e) {
            // should never happen
        }

        return downloadPath;

    }  /* End of function getDownloadPath. */

    /**
     * Gets an image identifier that acts as a handle to a SICS cache entry for an image.
     *
     * @param url the image url
     * @param urlParams a specification for the desired quality of the image
     *
     * @return an image identifier object
     */
    public IFileIdentifier getImageId(final String url,
            final UrlParams urlParams) {

        return mImageIdCache.lookup(url, urlParams);

    }  // End of function getImageId.

    /**
     * Gets an image identifier that acts as a handle to a SICS cache entry for an image.
     *
     * @param url the image url
     *
     * @return an image identifier object
     */
    public IFileIdentifier getImageId(final String url) {
        return getImageId(url, UrlParams.FOR_CAROUSEL);
    }

    /**
     * Gets the url that corresponds to a file.
     *
     * @param file the file downloaded with SICS
     * @return the associated url, or null on failure
     */
    public String getUrlFromFile(final File file) {

        String url = null;

        final String cacheDir = getCacheDir();
        final String filePath = file.getAbsolutePath();
        // Skips the cache directory and its separator; if the directory does not occur in the
        // path, indexOf gives -1 and the cut starts at the wrong place.
        final int index = filePath.indexOf(cacheDir) + cacheDir.length() + 1;

        try {
            url = mCodec.decode(filePath.substring(index), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // should never happen
        } catch (DecoderException e) {
            // should never happen
        }

        return url;

    }  // End of function getUrlFromFile.

    /**
     * Starts a transaction on the ImageManager.
     */
    public void startTransaction(final String transactionTag) {

        if (mSicsReady) {
            try {
                mSicsCache.startTransaction(transactionTag);
            } catch (SicsException e) {
                Log.w(TAG, "Sics exception in ImageManager.startTransaction", e);
            }
        }

    }  // End of function startTransaction.

    /**
     * Commits a transaction on the ImageManager.
     */
    public void commitTransaction() {

        if (mSicsReady) {
            try {
                mSicsCache.commitTransaction();
            } catch (SicsException e) {
                Log.w(TAG, "Sics exception in ImageManager.commitTransaction", e);
            }
        }

    }  // End of function commitTransaction.

    /**
     * Binds an ImageManagerObserver to an image.
     *
     * @param id the identifier of the image to bind to
     * @param imageObserver the observer
     */
    public void bindImage(final IFileIdentifier id,
            final ImageManagerObserver imageObserver) {

        ImageData imageData = mImageData.get(id);
        if (imageData == null) {
            imageData = new ImageData();
            mImageData.put(id, imageData);
        }
        imageData.observers.add(imageObserver);

    }

    /**
     * Unbinds an ImageManagerObserver to an image.  Not unbinding will not cause big problems in
     * the long run (since the observers are held weakly) but we want to behave
     * like good citizens.
     *
     * @param id the identifier of the image to unbind from
     * @param imageObserver the observer
     */
    public void unbindImage(final IFileIdentifier id,
            final ImageManagerObserver imageObserver) {

        ImageData imageData = mImageData.get(id);
        if (imageData != null) {
            imageData.observers.remove(imageObserver);
        }

    }

    /**
     * Notify all registered image observers that the image was evicted.
     *
     * @param id the identifier of the image that was evicted
     */
    public void disableCoversUsingImage(IFileIdentifier id) {

        ImageData imageData = mImageData.get(id);
        ISicsImage image = getSicsImage(id);

        if (imageData != null && !imageData.observers.isEmpty()) {

            ArrayList<ImageManagerObserver> observerList =
                    new ArrayList<ImageManagerObserver>(imageData.observers);

            for (ImageManagerObserver o : observerList) {
                o.onImageEvicted(image);
            }

        }

    }

    /**
     * Tells observers of an image to refresh their view.
     *
     * @param id the identifier of the image to update
     */
    private void refreshImageDisplay(IFileIdentifier id) {

        ImageData imageData = mImageData.get(id);
        if (imageData != null) {

            for (ImageManagerObserver o : imageData.observers) {
                o.refreshImageDisplay();
            }

        }

    }

    /**
     * Returns the state that the image is requested to be in.
     */
    private SicsImageState getRequestedImageState(IFileIdentifier id) {

        SicsImageState currentState;
        if (id == null) {
            currentState = SicsImageState.NotLoaded;
        } else {

            ImageLoadParams params = mPendingRequests.get(id);
            if (params != null) {
                currentState = params.desiredState;
            } else {
                params = mPendingResourceImages.get(id.getFilename());
                if (params != null) {
                    currentState = params.desiredState;
                } else {
                    // A pending request wins over the SICS state because it has not yet reached
                    // SICS.
                    currentState = mSicsReady
                            ? getSicsImage(id).getImageState(SicsOperationProgress.Request)
                            : SicsImageState.NotLoaded;
                }
            }

        }

        return currentState;

    }  // End of function getRequestedImageState.

    /**
     * Pre-loads an image.
     *
     * @param id the image identifier
     */
    public void preloadImage(IFileIdentifier id) {

        SicsImageState currentState = getRequestedImageState(id);

        // Images already requested as Available are not lowered to a preload.
        if (currentState != SicsImageState.Available) {
            loadImage(id, SicsImageState.Downloaded, ServiceRequestPriority.LOW);
        }

    }  // End of function preloadImage.

    /**
     * Loads an image at high priority.
     *
     * @param id the image identifier
     */
    public void loadImage(IFileIdentifier id) {
        loadImage(id, SicsImageState.Available, ServiceRequestPriority.HIGH);
    }

    /**
     * Loads an image.
     * <p>
     * HIGH and MEDIUM requests are prioritized by the current priority; LOW
     * requests get the lowest priority.
     *
     * @param id the image identifier
     * @param desiredState what state the image should be in
     * @param priority whether the image should be pre-loaded or it is high priority
     */
    public void loadImage(IFileIdentifier id, SicsImageState desiredState,
            ServiceRequestPriority priority) {

        loadImage(id, desiredState, priority, true);

    }  // End of 3-param function loadImage.

    /**
     * Internal function to load an image.
     *
     * @param id the image identifier
     * @param desiredState what state the image should be in
     * @param priority whether the image should be pre-loaded or it is high priority
     * @param updateLru if the LRU should be updated
     */
    private void loadImage(
            IFileIdentifier id,
            SicsImageState desiredState,
            ServiceRequestPriority priority,
            boolean updateLru) {

        if (id != null) {

            // Only an Available request moves the image in the LRU; if it was already there, SICS
            // already holds the request and only observers need a refresh, so no new transaction
            // is made. A new id is added by the same call and falls through to the load below.
            if (updateLru && desiredState == SicsImageState.Available &&
                    mLruCache.promoteImageToFront(id)) {

                // The image was already in the LRU and has been moved to its front;
                // refresh its display.
                refreshImageDisplay(id);

            } else {

                if (!mSicsReady) {

                    // Save this request so we can do it later when we are ready.
                    ImageLoadParams params = mPendingRequests.get(id);
                    if (params == null) {
                        mPendingRequests.put(id, new ImageLoadParams(desiredState, priority));
                    } else {
                        params.desiredState = desiredState;
                        params.priority = priority;
                    }

                } else {

                    ISicsImage image = getSicsImage(id);
                    String name = id.getFilename();
                    ResourceImageLoader.State state = mResourceImageLoader.getImageState(name);

                    // Check to see if the resource is unregistered or ready.
                    if (state == ResourceImageLoader.State.UNREGISTERED
                            || state == ResourceImageLoader.State.READY) {

                        ImageData imageData = mImageData.get(id);

                        // Start keeping track of the time it takes to download this image if it's
                        // not local and the image has never been downloaded (or downloading).
                        if (image.getImageState(SicsOperationProgress.Current) ==
                                SicsImageState.NotLoaded && (desiredState == SicsImageState.Downloaded
                                || desiredState == SicsImageState.Available) && !isLocalPath(name)
                                && priority == ServiceRequestPriority.HIGH
                                && (imageData == null || imageData.downloadStartTime < 0)) {
                            recordDownloadStartTime(id);
                        }

                        setImageRequest(image, desiredState, getPriorityFromServiceRequestPriority(priority));
                        transactImageFromRequest(image, "ImageManager.requestImage");
                    } else if (state == ResourceImageLoader.State.REGISTERED) {

                        // The resource image is registered but not loaded yet: start loading
                        // it, or update the saved load parameters if loading already started.
                        ImageLoadParams params = mPendingResourceImages.get(name);
                        if (params == null) {
                            mPendingResourceImages.put(name,
                                    new ImageLoadParams(desiredState, priority));
                            mResourceImageLoader.load(name, mResourceImageCallback);
                        } else {
                            params.desiredState = desiredState;
                            params.priority = priority;
                        }
                    }
                }
            }
        }
    }  // End of private 4-param function loadImage.

    /**
     * Sets the image request based on the params specified to the loadImage call.
     */
    private void setImageRequest(final ISicsImage image, final SicsImageState desiredState, final long sicsPriority) {
        image.setUserObject(new ImageRequest(sicsPriority, desiredState));
    }

    /*
     * Makes the actual image request to SICS.
     */
    private void transactImageFromRequest(
            final ISicsImage image,
            final String transactionTag) {

        try {

            // Priority and state are set inside one transaction so SICS sees both together.
            mSicsCache.startTransaction(transactionTag);

            IFileIdentifier id = image.getFileIdentifier();
            ImageRequest ir = (ImageRequest) image.getUserObject();
            image.requestPriority(ir.getPriority());
            image.requestImageState(ir.getState());
            mSicsCache.commitTransaction();
            // Available asks observers to redraw; a downgrade to Downloaded or NotLoaded tells
            // observers the in-memory image is gone.
            switch (ir.getState()) {
                case Available: refreshImageDisplay(id); break;
                case Downloaded:
                case NotLoaded: disableCoversUsingImage(id); break;
            }

        } catch (SicsException e) {
            Log.w(TAG, "Sics exception in transactImageFromRequest", e);
        }

    }  // End of function transactImageFromRequest.

    /**
     * Lowers the demand for an image forcing it to download/unload.
     *
     * @param id the image identifier
     */
    public void releaseImage(IFileIdentifier id) {

        if (id != null && !mPinnedImages.isPinned(id)) {
            // Before SICS is ready the request only exists in the pending map, so forgetting it is
            // the whole release.
            if (!mSicsReady) {
                mPendingRequests.remove(id);
            } else {

                ISicsImage image = getSicsImage(id);
                String name = image.getFileIdentifier().getFilename();

                // A resource image still loading has no SICS request yet; dropping the saved
                // parameters keeps the loader callback from issuing one.
                if (mPendingResourceImages.containsKey(name)) {
                    mPendingResourceImages.remove(name);
                } else {
                    // Dropping to Downloaded at priority 0 keeps the file on disk but frees
                    // memory.
                    setImageRequest(image, SicsImageState.Downloaded, 0);
                    transactImageFromRequest(image, "ImageManager.releaseImage");
                }
            }
        }

    }

    /**
     * A helper function to trim the size of the LRU cache by the supplied amount.
     *
     * @param trimAmountFactor the factor (0-1) by which we should reduce the cache
     */
    public void trimMemory(float trimAmountFactor) {

        if (mSicsReady) {

            // sizeToKeep is the target size left after trimming: with maxSize 99 and
            // factor 0.5 it is 49, so a cache holding 80 items evicts 31. A factor of 1 evicts
            // everything unobserved, a factor of 0 evicts only entries above maxSize.
            final int sizeToKeep = (int) ((mLruCache.maxSize()) * (1 - trimAmountFactor));
            int itemsToEvict = mLruCache.size() - sizeToKeep;

            if (itemsToEvict > 0) {

                Map<IFileIdentifier, Boolean> snapshot = mLruCache.snapshot();

                // The snapshot is ordered least recently used first, so the oldest unobserved
                // images go first; iterating the snapshot lets remove run without disturbing the
                // loop. Observed images are kept even if fewer than itemsToEvict are removed.
                for (IFileIdentifier id : snapshot.keySet()) {

                    if (!isImageObserved(id)) {

                        mLruCache.remove(id);
                        if (--itemsToEvict == 0) {
                            break;
                        }

                    }
                }

            }

        }

    }

    /**
     * Execute an in-memory cleanup in response to memory pressure.
     */
    public void trimMemory() {
        trimMemory(DEFAULT_TRIM_CACHE_AMOUNT);
    }

    // ------------------------------------------------------------------------
    // Observer handlers.
    // ------------------------------------------------------------------------

    /** The transaction did not complete - there was a problem. */
    public void onSicsError(ISicsImage image, SicsError sicsError) {
        Log.w(TAG, "onSicsError called: " + sicsError.getDescription());

        // Notify the observers of the error.
        ImageData imageData = mImageData.get(image.getFileIdentifier());
        if (imageData != null && !imageData.observers.isEmpty()) {

            ArrayList<ImageManagerObserver> observerList =
                    new ArrayList<ImageManagerObserver>(imageData.observers);

            // Observers are copied first because the weak set may change while they run.
            for (ImageManagerObserver o : observerList) {
                o.onSicsError(image);
            }

        }

        // Schedule a retry of the image.
        mImagesToRetry.add(image);
        if (!mRetryScheduled) {
            mRetryScheduled = true;
            mHandler.postDelayed(mRetryRunnable, MAX_RETRY_DELAY_MS);
        }
    }

    /** The image specified has changed... just refresh it if it's visible. */
    public void onSicsImageChanged(ISicsImage image) {

        SicsImageState imageState = image.getImageState(SicsOperationProgress.Current);
        ImageData imageData = mImageData.get(image.getFileIdentifier());

        if (imageData != null && !imageData.observers.isEmpty()) {

            ArrayList<ImageManagerObserver> observerList =
                    new ArrayList<ImageManagerObserver>(imageData.observers);

            for (ImageManagerObserver o : observerList) {
                o.onSicsImageChanged(image);
            }

        }

        // The image has been successfully download or processed; update the image manager.
        if (imageState == SicsImageState.Available || imageState == SicsImageState.Downloaded) {

            if (imageData != null && imageData.downloadStartTime >= 0) {
                // Downloaded and Available both end timing; the start time is reset in
                // fireOnImageDownloaded, so a later change does not report again.
                long downloadTime = currentTime() - imageData.downloadStartTime;
                fireOnImageDownloaded(image.getFileIdentifier(), downloadTime);
            }

        }

    }  // End of function onSicsImageChanged.

    /** SICS is now ready to process requests. */
    public void onSicsReady() {

        // Set before replaying pending requests so loadImage issues them to SICS instead of
        // queueing them again.
        mSicsReady = true;

        ISicsConfig sicsConfig = mSicsCache.getConfig();
        mBackgroundTasks = new ImageManagerBackgroundTasks(mContext, this, sicsConfig.getName());
        if (mSicsCacheLogInterval > 0) {
            mBackgroundTasks.scheduleRecurringLoggingTask(mSicsCacheLogInterval);
        }
        if (mSicsCacheCleanupDelay > 0) {
            int maxFilesCount = sicsConfig.getDlCacheSize();
            mBackgroundTasks.scheduleCacheCleanupTask(mSicsCacheCleanupDelay, maxFilesCount);
        }

        // Perform the requests that were made before SICS was ready.
        for (Map.Entry<IFileIdentifier, ImageLoadParams> item : mPendingRequests.entrySet()) {
            // updateLru is false because these requests already went through the LRU when first
            // made.
            loadImage(item.getKey(), item.getValue().desiredState, item.getValue().priority, false);
        }
        mPendingRequests.clear();

    }  // End of function onSicsReady.

    /**
     * Returns true if the image is downloaded.
     *
     * @param sicsImage the SICS image
     * @return true if the image is downloaded
     */
    public boolean imageDownloaded(ISicsImage sicsImage) {
        return mSicsReady && sicsImage != null
                && sicsImage.getImageState(SicsOperationProgress.Current)
                != SicsImageState.NotLoaded;
    }

    public void evictAll() {

        // Ejecting pins and emptying the LRU release many images; the transaction lets SICS apply
        // them as one batch.
        startTransaction("ImageManager.evictAll");

        // Pins go first so the LRU removals below are not skipped as pinned.
        mPinnedImages.ejectAll();

        Map<IFileIdentifier, Boolean> imageIds = mLruCache.snapshot();
        for (IFileIdentifier id : imageIds.keySet()) {
            mLruCache.remove(id);
        }

        commitTransaction();
    }

    public void pinImage(IFileIdentifier id) {
        if (id != null) {
            mPinnedImages.pin(id);
        }
    }

    public void unPinImage(IFileIdentifier id) {
        if (id != null) {
            mPinnedImages.unpin(id);
        }
    }

    // ------------------------------------------------------------------------
    // Private functions
    // ------------------------------------------------------------------------

    /**
     * Returns the current time in milliseconds.
     *
     * @return the time in ms
     */
    private long currentTime() {
        // nanoTime is monotonic, so durations stay correct if the wall clock changes; dividing by
        // 1000000 gives milliseconds.
        return System.nanoTime() / 1000000L;
    }

    /**
     * Records the download time for an item.
     *
     * @param imageId the item identifier
     */
    private void recordDownloadStartTime(IFileIdentifier imageId) {

        ImageData imageData = mImageData.get(imageId);
        if (imageData == null) {
            imageData = new ImageData();
            mImageData.put(imageId, imageData);
        }
        imageData.downloadStartTime = currentTime();

    }

    /**
     * Fires a download event.
     *
     * @param imageId the identifier of the image
     * @param downloadTime the download time in ms
     */
    private void fireOnImageDownloaded(final IFileIdentifier imageId, final long downloadTime) {

        ImageData imageData = mImageData.get(imageId);
        if (imageData != null) {
            imageData.downloadStartTime = -1;
        }
        if (mImageDownloadListener != null) {
            // we cast the downloadTime to int since we're only ever calling with positive numbers.
            mImageDownloadListener.onImageDownloaded(imageId, (int)downloadTime);
        }

    }  // End of function fireOnImageDownloaded.

    /**
     * Check if an image is being observed.
     *
     * @param imageId the image id to find
     * @return true if it is being observed
     */
    private boolean isImageObserved(IFileIdentifier imageId) {

        ImageData imageData = mImageData.get(imageId);
        return imageData != null && !imageData.observers.isEmpty();

    }

    /**
     * Converts a ServiceRequestPriority to a priority that SICS understands.
     *
     * @param priority Bueller image priority level
     * @return the SICS priority
     */
    private long getPriorityFromServiceRequestPriority(
            final ServiceRequestPriority priority) {

        long result;

        switch (priority) {
            case HIGH:
                result = mCurrentPriority.get();
                break;

            case MEDIUM:
                result = mCurrentPriority.get() - 1;
                break;

            // LOW and any other priority map to 0, the same value releaseImage uses, so they
            // always sit below HIGH and MEDIUM once the counter has moved.
            default:
                result = 0;
        }

        return result;

    }  // End of function getPriorityFromServiceRequestPriority.

    /**
     * Check if the path is a network source or local filesystem source;
     * currently this is done by checking for a root symbol.
     *
     * @param path the path to verify
     *
     * @return true if the path is local
     */
    private boolean isLocalPath(final String path) {
        return path.startsWith("/");
    }

    /**
     * Apply a parameter to a cover URL.
     *
     * @param url the image URL
     * @param urlParams the parameter
     * @return the modified image URL
     */
    private String applyUrlParams(
            final String url,
            final UrlParams urlParams) {

        String result = url;

        if (urlParams == UrlParams.FOR_CAROUSEL) {
            result = ImageURLHelper.insertDimensions(url);
        } else if (urlParams == UrlParams.FOR_BACKGROUND) {
            result = ImageURLHelper.insertProcessingInstruction(
                    url, BACKGROUND_PROCESSING_INSTRUCTION);
        }

        return result;

    }  // End of function applyUrlParams.

    /**
     * Create an image id from URL and set of parameters.
     *
     * @param url the image URL
     * @param urlParams the parameter
     * @return an image identifier
     */
    private IFileIdentifier createImageId(
            final String url,
            final UrlParams urlParams) {

        IFileIdentifier id;

        // Resource images and local files keep their path untouched; only network URLs get size or
        // processing parameters and a download path in the cache directory.
        if (mResourceImageLoader.isResourceImage(url)) {

            id = FileIdentifiers.valueOf(url, 0);

        } else if (isLocalPath(url)) {

            id = FileIdentifiers.valueOf(url);
            // valueOf(url) is tried first for local files; the fallback gives an identifier even
            // when that form returns null.
            if (id == null) {
                id = FileIdentifiers.valueOf(url, 0);
            }

        } else {
            String newUrl = applyUrlParams(url, urlParams);
            id = FileIdentifiers.valueOf(newUrl, getDownloadPath(newUrl), 0);
        }

        return id;

    }  // End of function createImageId.

    // ------------------------------------------------------------------------
    // Main Helper Classes
    // ------------------------------------------------------------------------

    /**
     * An ImageRequest.
     */
    private class ImageRequest {
        private final long mPriority;
        private final SicsImageState mState;
        private int mRetryCount = 0;

        public ImageRequest(long priority, SicsImageState state) {
            mPriority = priority;
            mState = state;
        }

        public long getPriority() {
            return mPriority;
        }

        public SicsImageState getState() {
            return mState;
        }

        public int getRetryCount() {
            return mRetryCount;
        }

        public void incrementRetryCount() {
            mRetryCount++;
        }
    }

    /**
     * A list of IFileIdentifiers that should be treated as though they are always wanted.
     */
    private class PinnedImageList {

        // The queue is stored in most-recent-item-first order; the oldest item is
        // ejected first when the list is full.
        private final ArrayDeque<PinnedData> mPinnedData = new ArrayDeque<PinnedData>(PINNED_ITEMS);
        private final PinnedData mTmpPinnedData = new PinnedData();

        private class PinnedData {
            public IFileIdentifier id;
            public int refCount;

            public PinnedData() {
            }

            public PinnedData(IFileIdentifier id) {
                this.id = id;
            }

            /** Two entries are equal when their identifiers are equal. */
            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (obj == null) {
                    return false;
                }
                if (getClass() != obj.getClass()) {
                    return false;
                }
                PinnedData other = (PinnedData) obj;
                if (id == null) {
                    if (other.id != null) {
                        return false;
                    }
                } else if (!id.equals(other.id)) {
                    return false;
                }
                return true;
            }
        }

        private PinnedData find(IFileIdentifier id) {
            for (PinnedData pinnedData : mPinnedData) {
                // Stored ids are never null because pinImage and unPinImage reject null.
                if (pinnedData.id.equals(id)) {
                    return pinnedData;
                }
            }
            return null;
        }

        private PinnedData remove(IFileIdentifier id) {

            PinnedData pinnedData = find(id);
            if (pinnedData != null) {
                // ArrayDeque.remove uses equals, and PinnedData compares only ids, so a reused
                // scratch entry with the same id removes the stored one without allocating.
                mTmpPinnedData.id = id;
                mPinnedData.remove(mTmpPinnedData);
            }

            return pinnedData;

        }

        /**
         * Increment the pin reference count if the item exists; otherwise
         * create a new item.  The item is placed at the front of the list.
         *
         * @param id the IFileIdentifier to pin
         */
        public void pin(IFileIdentifier id) {

            // Removing first and pushing again moves an already pinned id to the front, so the
            // tail always holds the least recently pinned one.
            PinnedData pinnedData = remove(id);

            if (pinnedData == null) {

                // Keeps at most PINNED_ITEMS entries including the one about to be pushed; the
                // oldest is at the tail because pin pushes to the head. An ejected entry still had
                // references, hence the error log.
                while (mPinnedData.size() > PINNED_ITEMS - 1) {
                    eject(mPinnedData.peekLast().id, true);
                }

                pinnedData = new PinnedData(id);
                pinnedData.refCount = 1;

                // updateLru is false so the pinned image stays out of the LRU and cannot be
                // evicted by it.
                loadImage(id, SicsImageState.Available, ServiceRequestPriority.HIGH, false);

            } else {
                pinnedData.refCount++;
            }

            mPinnedData.push(pinnedData);

        }  // End of function pin.

        /**
         * Decrement the pin reference count if the item exists.
         * Unpin the item if the reference count is decremented to zero.
         *
         * @param id the IFileIdentifier to unpin
         */
        public void unpin(IFileIdentifier id) {

            PinnedData pinnedData = find(id);

            if (pinnedData == null) {

                Log.i(TAG, "Attempted to unpin non-pinned image.");

            } else if (--pinnedData.refCount == 0) {

                mTmpPinnedData.id = id;
                mPinnedData.remove(mTmpPinnedData);

                // When the last reference goes the image is loaded through the LRU path, so it
                // becomes an ordinary LRU entry that can later be evicted and released.
                loadImage(id);

            }

        }

        public void eject(IFileIdentifier id, boolean logError) {

            mTmpPinnedData.id = id;

            boolean result = mPinnedData.remove(mTmpPinnedData);

            if (result) {

                if (logError) {
                    Log.e(TAG, "Pinned image was not properly freed.");
                }

                loadImage(id);

            }

        }

        public void ejectAll() {

            // Copied first because eject removes from mPinnedData while this loop runs.
            ArrayList<PinnedData> eventualRemovals = new ArrayList<PinnedData>(mPinnedData);
            for (PinnedData val : eventualRemovals) {
                eject(val.id, false);
            }

        }

        public boolean isPinned(IFileIdentifier id) {
            return find(id) != null;
        }
    }

    /** An LRU cache that is implemented to call release on evict. */
    private class LoadedImageLruCache extends LruCache<IFileIdentifier, Boolean> {
        public LoadedImageLruCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected void entryRemoved(
                boolean evicted, IFileIdentifier key,
                Boolean oldValue, Boolean newValue) {

            // Release the image when it leaves the cache, unless it is pinned.
            if (newValue == null && !mPinnedImages.isPinned(key)) {
                releaseImage(key);
            }

        }

        /**
         * This is helper function that 'promotes' an image up the LRU priority
         * queue (so that it is treated as 'the most recently used'.
         *
         * @param id the identifier of the image we wish to promote
         * @return true if the image specified was already in the LRU cache, false otherwise
         */
        public boolean promoteImageToFront(IFileIdentifier id) {
            // put returns the previous value, so a non-null result means the id was already
            // cached; a new id is inserted and may evict the oldest entry, which releases it
            // through entryRemoved.
            return put(id, Boolean.TRUE) != null;
        }
    }

    /**
     * An object that represents a cache of IFileIdentifier objects.
     */
    private class ImageIdCache {

        private static final int IMAGE_ID_CACHE_SIZE = 100;

        /** The underlying cache. */
        private final LruCache<Key, IFileIdentifier> mCache =
                new LruCache<Key, IFileIdentifier>(IMAGE_ID_CACHE_SIZE);

        /**
         * A temporary key used by this class for lookups.  Changing the contents of the key is
         * acceptable when looking, since if it is used as the object in the cache there is no
         * concurrency.
         */
        private final Key mTmpKey = new Key();

        private class Key {
            public String url;
            public UrlParams urlParams;

            public Key() {
            }

            public Key(final String url, final UrlParams urlParams) {
                set(url, urlParams);
            }

            public void set(final String url, final UrlParams urlParams) {
                this.url = url;
                this.urlParams = urlParams;
            }

            @Override
            public int hashCode() {
                final int prime = 31;
                int result = 1;
                result = prime * result + ((url == null) ? 0 : url.hashCode());
                // urlParams must not be null, or hashCode and equals throw.
                result = prime * result + urlParams.hashCode();
                return result;
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (obj == null) {
                    return false;
                }
                if (getClass() != obj.getClass()) {
                    return false;
                }
                Key other = (Key) obj;
                if (url == null) {
                    if (other.url != null) {
                        return false;
                    }
                } else if (!url.equals(other.url)) {
                    return false;
                }
                if (!urlParams.equals(other.urlParams)) {
                    return false;
                }
                return true;
            }
        }

        public ImageIdCache() {
        }

        /**
         * Performs a lookup around the cache for an IFileIdentifier object.
         *
         * @param url the url of the image being looked up
         * @param urlParams a specification for the desired quality of the image
         * @return an image identifier object
         */
        public IFileIdentifier lookup(final String url,
                final UrlParams urlParams) {

            IFileIdentifier id;

            // Null and empty URLs map to null, which every load, release and pin call treats as a
            // no-op.
            if (url == null || url.isEmpty()) {
                id = null;
            } else {

                // The shared scratch key avoids an allocation per lookup; a fresh Key is stored so
                // later lookups cannot change a cached key.
                mTmpKey.set(url, urlParams);
                id = mCache.get(mTmpKey);

                if (id == null) {
                    id = createImageId(url, urlParams);
                    mCache.put(new Key(url, urlParams), id);
                }

            }

            return id;

        }

    }

    // Per-image information managed by the class.  These instances do not
    // belong to SICS.
    private static class ImageData {
        /** The set of observers bound to this image. */
        public Set<ImageManagerObserver> observers =
                Collections.newSetFromMap(new WeakHashMap<ImageManagerObserver, Boolean>());

        /** The time the download was started (for metrics). */
        public long downloadStartTime = -1;

        public final int sequenceNumber;

        private static int sNumImageData = 0;

        public ImageData() {
            // Each entry gets a sequence number from a counter shared by all instances.
            sequenceNumber = sNumImageData++;
        }
    }

    /**
     * An adapter that exposes a new hashmap-like interface to help with the
     * implementation of ImageManager.
     */
    private class ImageDataTable {

        private static final int IMAGE_DATA_TABLE_CLEANUP_TRIGGER = 25;

        private int mWriteCount;
        private final Map<IFileIdentifier, ImageData> mMap = new HashMap<IFileIdentifier, ImageData>();

        public Set<Map.Entry<IFileIdentifier, ImageData>> entrySet() {
            return mMap.entrySet();
        }

        public Collection<ImageData> values() {
            return mMap.values();
        }

        public ImageData get(IFileIdentifier imageId) {
            return mMap.get(imageId);
        }

        public void put(IFileIdentifier imageId, ImageData imageData) {

            // Clean up every n writes to ensure we don't accumulate items.
            if (++mWriteCount == IMAGE_DATA_TABLE_CLEANUP_TRIGGER) {
                mWriteCount = 0;
                cleanup();
            }
            mMap.put(imageId, imageData);
        }

        // Checks for items that timed out and are not being observed.  We want
        // to eventually remove these entries so the table does not grow infinitely.
        private void cleanup() {

            Iterator<Map.Entry<IFileIdentifier, ImageData>> iter = mMap.entrySet().iterator();
            long time = currentTime();

            while (iter.hasNext()) {

                Map.Entry<IFileIdentifier, ImageData> entry = iter.next();
                IFileIdentifier imageId = entry.getKey();
                ImageData imageData = entry.getValue();

                // Downloads pending over 30 seconds are reported with the elapsed time; reporting
                // resets their start time to -1, so the same pass can then drop the entry if
                // nothing observes it.
                boolean downloadOverdue = (imageData.downloadStartTime >= 0
                        && time - imageData.downloadStartTime > DOWNLOAD_METRIC_CUTOFF_MS);
                if (downloadOverdue) {
                    fireOnImageDownloaded(imageId, time - imageData.downloadStartTime);
                }

                // Entries whose weakly held observers are all gone and that are not being timed
                // carry nothing, so they are removed.
                if (imageData.observers.isEmpty() && imageData.downloadStartTime < 0) {
                    iter.remove();
                }

            }

        }

    }

    /**
     * An object that lets the image manager hold onto temporary image loading parameters.
     */
    private static class ImageLoadParams {
        public SicsImageState desiredState;
        public ServiceRequestPriority priority;

        ImageLoadParams(SicsImageState desiredState, ServiceRequestPriority priority) {
            this.desiredState = desiredState;
            this.priority = priority;
        }
    }

    /**
     * A listener for when an image is downloaded.
     */
    public interface ImageDownloadListener {

        /**
         * Called when an image is downloaded.
         *
         * @param id the identifier of the downloaded image
         * @param downloadTime the time taken to download the image
         */
        void onImageDownloaded(IFileIdentifier id, int downloadTime);
    }

}
