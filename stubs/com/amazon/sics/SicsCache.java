/*
 * Stand-in for the device maker's image cache library (com.amazon.sics), which these machines lack:
 * a small working image cache that downloads images over HTTP(S) to the given path and decodes them
 * with BitmapFactory.
 */
package com.amazon.sics;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The cache: one SicsImage for each identifier, made on first use. Requests are applied at once,
 * or at the commit of the outermost transaction. Downloads and decoding run on worker threads,
 * highest priority first; state changes and every callback happen on the main thread.
 */
final class SicsCache implements ISicsCache {
    private static final int WORKERS = 3;

    final SicsConfigs.Config mConfig;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final ThreadPoolExecutor mExecutor;
    private final Map<IFileIdentifier, SicsImage> mImages = new HashMap<IFileIdentifier, SicsImage>();
    private final List<ISicsObserver> mObservers = new CopyOnWriteArrayList<ISicsObserver>();
    private final Set<SicsImage> mRequested = new LinkedHashSet<SicsImage>();
    private int mTransactionDepth;
    /** Bitmaps held or being decoded; at most the config's in-memory count. */
    private int mBitmaps;
    private volatile boolean mReady;

    SicsCache(SicsConfigs.Config config) {
        mConfig = config;
        // The download folder is there from the start: the cache cleanup lists it.
        mConfig.mDlCacheDir.mkdirs();
        mExecutor = new ThreadPoolExecutor(WORKERS, WORKERS, 1, TimeUnit.SECONDS,
                new PriorityBlockingQueue<Runnable>(), new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable runnable) {
                        Thread thread = new Thread(runnable, "sics-" + mConfig.mName);
                        thread.setDaemon(true);
                        return thread;
                    }
                });
        mExecutor.allowCoreThreadTimeOut(true);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mReady = true;
                for (ISicsObserver observer : mObservers) {
                    observer.onSicsReady();
                }
            }
        });
    }

    @Override
    public void registerObserver(ISicsObserver observer) {
        mObservers.add(observer);
    }

    @Override
    public ISicsConfig getConfig() {
        return mConfig;
    }

    @Override
    public ISicsImage get(IFileIdentifier id) throws SicsException {
        synchronized (mImages) {
            SicsImage image = mImages.get(id);
            if (image == null) {
                image = new SicsImage(this, (FileIdentifiers.Id) id);
                mImages.put(id, image);
            }
            return image;
        }
    }

    @Override
    public void startTransaction(String tag) throws SicsException {
        mTransactionDepth++;
    }

    @Override
    public void commitTransaction() throws SicsException {
        if (mTransactionDepth > 0 && --mTransactionDepth == 0) {
            List<SicsImage> requested = new ArrayList<SicsImage>(mRequested);
            mRequested.clear();
            for (SicsImage image : requested) {
                image.apply();
            }
        }
    }

    @Override
    public Iterable<ISicsImage> query(SicsOperationProgress progress, SicsImageState state)
            throws SicsNotReadyException {
        if (!mReady) {
            throw new SicsNotReadyException("cache " + mConfig.mName + " is not ready");
        }
        List<ISicsImage> result = new ArrayList<ISicsImage>();
        synchronized (mImages) {
            for (SicsImage image : mImages.values()) {
                if (image.getImageState(progress) == state) {
                    result.add(image);
                }
            }
        }
        return result;
    }

    /** An image's state was requested: applied now, or when the transactions are committed. */
    void requested(SicsImage image) {
        if (mTransactionDepth > 0) {
            mRequested.add(image);
        } else {
            image.apply();
        }
    }

    /** Takes room for one more bitmap; false when the cache holds as many as it may. */
    boolean reserveBitmap() {
        if (mBitmaps >= mConfig.mInMemoryCount) {
            return false;
        }
        mBitmaps++;
        return true;
    }

    void releaseBitmap() {
        mBitmaps--;
    }

    /** Forgets an image that went back to NotLoaded; a later get() makes a new one. */
    void drop(SicsImage image) {
        synchronized (mImages) {
            if (mImages.get(image.getFileIdentifier()) == image) {
                mImages.remove(image.getFileIdentifier());
            }
        }
    }

    void execute(Runnable task) {
        mExecutor.execute(task);
    }

    void postToMain(Runnable runnable) {
        mMainHandler.post(runnable);
    }

    /** Tells the cache's observers, then the image's, on the main thread: an error, else a change. */
    void tell(final SicsImage image, final SicsError error) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<ISicsObserver> observers = new ArrayList<ISicsObserver>(mObservers);
                observers.addAll(image.mObservers);
                for (ISicsObserver observer : observers) {
                    if (error == null) {
                        observer.onSicsImageChanged(image);
                    } else {
                        observer.onSicsError(image, error);
                    }
                }
            }
        });
    }
}
