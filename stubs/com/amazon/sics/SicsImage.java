/*
 * Stand-in for the device maker's image cache library (com.amazon.sics), which these machines lack:
 * a small working image cache that downloads images over HTTP(S) to the given path and decodes them
 * with BitmapFactory.
 */
package com.amazon.sics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;

/**
 * One image of a SicsCache. Going up, a worker makes the file (a download, or a local file that
 * must be there) and, for Available, decodes it within the configured maximum size; going down
 * drops the bitmap and, at NotLoaded, deletes a downloaded file and leaves the cache. States change
 * on the main thread only.
 */
final class SicsImage implements ISicsImage {
    private static final int TIMEOUT_MS = 15000;

    final List<ISicsObserver> mObservers = new CopyOnWriteArrayList<ISicsObserver>();
    private final SicsCache mCache;
    private final FileIdentifiers.Id mId;
    private volatile SicsImageState mCurrent = SicsImageState.NotLoaded;
    private volatile SicsImageState mPending = SicsImageState.NotLoaded;
    private volatile SicsImageState mRequest = SicsImageState.NotLoaded;
    private long mPriority;
    private Object mUserObject;
    private Drawable mDrawable;
    /** True while a worker loads this image. */
    private boolean mLoading;
    /** True while this image has one of the cache's bitmap places. */
    private boolean mHasBitmapPlace;
    private volatile boolean mValid = true;

    SicsImage(SicsCache cache, FileIdentifiers.Id id) {
        mCache = cache;
        mId = id;
    }

    @Override
    public IFileIdentifier getFileIdentifier() {
        return mId;
    }

    @Override
    public SicsImageState getImageState(SicsOperationProgress progress) {
        switch (progress) {
            case Current:
                return mCurrent;
            case Pending:
                return mPending;
            default:
                return mRequest;
        }
    }

    @Override
    public boolean isValid() {
        return mValid;
    }

    @Override
    public Object getUserObject() {
        return mUserObject;
    }

    @Override
    public void setUserObject(Object userObject) {
        mUserObject = userObject;
    }

    @Override
    public void requestPriority(long priority) throws SicsException {
        checkValid();
        mPriority = priority;
    }

    @Override
    public void requestImageState(SicsImageState state) throws SicsException {
        checkValid();
        mRequest = state;
        mCache.requested(this);
    }

    @Override
    public void registerObserver(ISicsObserver observer) throws SicsException {
        checkValid();
        mObservers.add(observer);
    }

    @Override
    public void deregisterObserver(ISicsObserver observer) {
        mObservers.remove(observer);
    }

    @Override
    public Drawable getDrawable() {
        return mDrawable;
    }

    private void checkValid() throws SicsException {
        if (!mValid) {
            throw new SicsException(mId + " has left the cache");
        }
    }

    /** Works toward the requested state, unless a load is under way. */
    void apply() {
        if (mLoading || !mValid || mRequest == mCurrent) {
            return;
        }
        if (mRequest.compareTo(mCurrent) > 0) {
            if (mRequest == SicsImageState.Available && !mHasBitmapPlace) {
                if (!mCache.reserveBitmap()) {
                    mCache.tell(this, new SicsError("no room in memory for " + mId));
                    return;
                }
                mHasBitmapPlace = true;
            }
            mLoading = true;
            mPending = mRequest;
            mCache.execute(new Load(mRequest, mPriority));
        } else {
            dropBitmap();
            if (mRequest == SicsImageState.NotLoaded && mId.isDownload()) {
                new File(mId.mPath).delete();
            }
            mCurrent = mRequest;
            mPending = mRequest;
            mCache.tell(this, null);
            if (mCurrent == SicsImageState.NotLoaded) {
                mValid = false;
                mCache.drop(this);
            }
        }
    }

    private void dropBitmap() {
        mDrawable = null;
        if (mHasBitmapPlace) {
            mHasBitmapPlace = false;
            mCache.releaseBitmap();
        }
    }

    /** On the main thread, with what a worker's load gave. */
    private void loaded(SicsImageState reached, Bitmap bitmap, IOException error) {
        mLoading = false;
        if (error != null) {
            dropBitmap();
            mPending = mCurrent;
            mCache.tell(this, new SicsError(error.toString()));
            // A request lowered during the load still applies; the same request waits for a retry.
            if (mRequest.compareTo(mCurrent) < 0) {
                apply();
            }
            return;
        }
        if (bitmap != null) {
            mDrawable = new BitmapDrawable(mCache.mConfig.mContext.getResources(), bitmap);
        }
        mCurrent = reached;
        mPending = reached;
        mCache.tell(this, null);
        apply();
    }

    /** On a worker: the file, and for Available the bitmap. */
    private Bitmap load(SicsImageState target) throws IOException {
        File file = new File(mId.mPath);
        if (!file.isFile()) {
            if (!mId.isDownload()) {
                throw new FileNotFoundException(mId.mPath);
            }
            try {
                FileUtils.copyURLToFile(new URL(mId.mSource), file, TIMEOUT_MS, TIMEOUT_MS);
            } catch (IOException e) {
                file.delete();
                throw e;
            }
        }
        return target == SicsImageState.Available ? decode() : null;
    }

    /** Decodes the file, sampled down by powers of two until it fits the maximum size. */
    private Bitmap decode() throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decodeFile(options);
        int width = options.outWidth;
        int height = options.outHeight;
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while ((width + options.inSampleSize - 1) / options.inSampleSize > mCache.mConfig.mMaxWidth
                || (height + options.inSampleSize - 1) / options.inSampleSize
                        > mCache.mConfig.mMaxHeight) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = width > 0 && height > 0 ? decodeFile(options) : null;
        if (bitmap == null) {
            throw new IOException("not an image: " + mId.mPath);
        }
        return bitmap;
    }

    private Bitmap decodeFile(BitmapFactory.Options options) throws IOException {
        InputStream in = new FileInputStream(mId.mPath);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    /** Loads toward one state on a worker, higher priorities first, and reports on main. */
    private final class Load implements Runnable, Comparable<Load> {
        private final SicsImageState mTarget;
        private final long mLoadPriority;

        Load(SicsImageState target, long priority) {
            mTarget = target;
            mLoadPriority = priority;
        }

        @Override
        public void run() {
            Bitmap bitmap = null;
            IOException error = null;
            try {
                bitmap = load(mTarget);
            } catch (IOException e) {
                error = e;
            }
            final Bitmap result = bitmap;
            final IOException failure = error;
            mCache.postToMain(new Runnable() {
                @Override
                public void run() {
                    loaded(mTarget, result, failure);
                }
            });
        }

        @Override
        public int compareTo(Load other) {
            return Long.compare(other.mLoadPriority, mLoadPriority);
        }
    }
}
