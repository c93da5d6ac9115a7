package com.amazon.bueller.sics;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.amazon.bueller.launcher.util.BackgroundTaskManager;
import com.amazon.bueller.launcher.util.Utils;
import com.amazon.sics.FileIdentifiers;
import com.amazon.sics.IFileIdentifier;
import com.amazon.sics.ISicsCache;
import com.amazon.sics.ISicsImage;
import com.amazon.sics.ISicsObserver;
import com.amazon.sics.SicsError;
import com.amazon.sics.SicsException;
import com.amazon.sics.SicsImageState;
import com.amazon.sics.SicsOperationProgress;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;

/**
 * ImageManagerBackgroundTasks injects functionality to ImageManager allowing the ImageManager to
 * handle cleanup of the sics cache
 */
public class ImageManagerBackgroundTasks implements ISicsObserver{
    private static final String TAG = ImageManagerBackgroundTasks.class.getSimpleName();
    /**
     * Filenames of images pushed from NotLoaded up to Downloaded and waiting to be sent back to
     * NotLoaded in onSicsImageChanged; the concurrent set is used because the sics callbacks can
     * arrive on another thread.
     */
    private final ConcurrentSkipListSet<String> mImagesToNotLoaded = new ConcurrentSkipListSet<String>();
    private final ImageManager mImageManager;
    /**
     * No Looper is passed, so it binds to the looper of the thread that constructs this object,
     * which then has to be the image manager thread and must already have a Looper.
     */
    private final Handler mImageManagerThreadHandler = new Handler();
    private final String mName;
    private final Lock mLock = new ReentrantLock();
    private final Condition mCondition = mLock.newCondition();
    /** Guarded by mLock; set by signalCompletion and cleared before work is posted. */
    private boolean mCompleted = true;


    public ImageManagerBackgroundTasks(Context context, ImageManager imageManager, String name) {
        mImageManager = imageManager;
        mName = name;

        BackgroundTaskManager.getInstance().initialize(context);
    }


    /**
     * Registers a recurring log task
     * @param sicsCacheLogInterval the delay and interval of the logging task
     */
    public void scheduleRecurringLoggingTask(long sicsCacheLogInterval) {
        BackgroundTaskManager.getInstance().registerBackgroundTask( new Runnable() {
            @Override
            public void run() {
                doLogging();
            }
        }, sicsCacheLogInterval, sicsCacheLogInterval);
    }

    /**
     * Registers a cache cleanup task
     * @param sicsCacheCleanupDelay - the delay before running
     * @param maxFilesCount the max number of files to keep before images get moved to NotLoaded status
     */
    public void scheduleCacheCleanupTask(long sicsCacheCleanupDelay, final int maxFilesCount) {
        BackgroundTaskManager.getInstance().registerBackgroundTask( new Runnable() {
            @Override
            public void run() {
                // A false result means a transaction was posted to the handler, and the runnable's
                // signalCompletion must wake this task.
                boolean completedWithoutCallback = doCacheCleanup(maxFilesCount);

                if (!completedWithoutCallback) {
                    //if we did a callback to do work - we need to wait at this point to prevent
                    //multiple transactions from stacking up...
                    awaitCompletion();
                }
            }
        }, sicsCacheCleanupDelay);
    }

    /**
     * Counting four cache states and walking the cache folder costs I/O, so all of it is skipped
     * unless debug logging is on.
     */
    private void doLogging() {

        if (Utils.isSafeLoggable(TAG, Log.DEBUG)) {
            ISicsCache sicsCache = mImageManager.getSicsCache();
            int available = SicsUtils.getSicsCacheSize(sicsCache, SicsOperationProgress.Current, SicsImageState.Available);
            int downloaded = SicsUtils.getSicsCacheSize(sicsCache, SicsOperationProgress.Current, SicsImageState.Downloaded);
            int notLoaded = SicsUtils.getSicsCacheSize(sicsCache, SicsOperationProgress.Current, SicsImageState.NotLoaded);
            int downloadedFileCount = getAllCachedFilesFromOldestToNewest().size();

            Log.d(TAG, String.format("%s Available:%d Downloaded:%d NotLoaded:%d mImagesToNotLoaded:%d CacheFolderCount:%d",
                                                mName, available, downloaded, notLoaded, mImagesToNotLoaded.size(), downloadedFileCount));
        }
    }

    private ArrayList<CachedFile> getAllCachedFilesFromOldestToNewest() {
        // Walks every subdirectory too, so nested files count toward the limit.
        Collection<File> listOfAllAdapterImageFiles = FileUtils.listFiles(new File(mImageManager.getCacheDir()), TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
        ArrayList<CachedFile> cachedFiles = new ArrayList<CachedFile>(listOfAllAdapterImageFiles.size());

        for (File file : listOfAllAdapterImageFiles) {
            cachedFiles.add(new CachedFile(file));
        }

        //this should sort the files with oldest last modified date at the top of the list.
        Collections.sort(cachedFiles, new Comparator<CachedFile>() {
            public int compare(CachedFile fileA, CachedFile fileB) {
                // Ascending order puts the oldest file first, so cleanup handles the least
                // recently touched images first.
                return (Long.valueOf(fileA.mCachedLastModified).compareTo(Long.valueOf(fileB.mCachedLastModified)));
            }
        });
        return cachedFiles;
    }

    /**
     * this is normally not called from our code - scheduleCacheCleanupTask will post this on some scheduler
     *
     * @param maxFilesCount the max number of files to keep
     * @return false if work was posted to the image manager thread, true otherwise
     */
    public boolean doCacheCleanup(final int maxFilesCount) {
        ArrayList<CachedFile> imagesToDownloaded = new ArrayList<CachedFile>();

        ArrayList<CachedFile> files = getAllCachedFilesFromOldestToNewest();
        // Zero or less means the cache is within the limit and nothing is done; for example 120
        // files with a limit of 100 gives 20.
        int numberToDelete = files.size() - maxFilesCount;

        if (Utils.isSafeLoggable(TAG, Log.DEBUG))
            Log.d(TAG, mName + " Beginning cache cleanup check with " + files.size() + " files in cache.");

        if (files != null && numberToDelete > 0) {
            if (Utils.isSafeLoggable(TAG, Log.DEBUG))
                Log.d(TAG, mName+ " Cleaning up " + numberToDelete + " cached files beyond max cache size of " + maxFilesCount);

            for (CachedFile file : files) {
                String url = mImageManager.getUrlFromFile(file.mFile);
                // A file with no known URL cannot be mapped to a sics image, so it is deleted on
                // disk right away instead of changing state.
                if (url == null) {
                    //files without a known url are deleted directly and count towards the cleanup
                    numberToDelete--;
                    file.mFile.delete();
                    if (numberToDelete <= 0) {
                        break;
                    }
                    continue;
                }

                file.mUrl = url;
                imagesToDownloaded.add(file);
                // Files deleted above lower numberToDelete, so fewer images need moving; in the
                // example, 5 unmapped files leave 15 to move.
                if (imagesToDownloaded.size() >= numberToDelete) {
                    break;
                }
            }

            if (imagesToDownloaded.size() > 0) {
                Runnable moveCachedFilesToDownloadedRunnable  = new Runnable() {

                    @Override
                    public void run() {
                        if (Utils.isSafeLoggable(TAG, Log.DEBUG))
                            Log.d(TAG, mName + "moveCachedFilesToDownloadable running");

                        int movedToNotLoadedCount = 0;
                        int movedToDownloadedCount = 0;

                        ISicsCache sicsCache = mImageManager.getSicsCache();

                        try {
                            sicsCache.startTransaction(" moveCachedFilesToDownloadedRunnable");

                            for (CachedFile cachedFile : imagesToDownloaded) {

                                // A zero third argument is passed for every entry; the lookup
                                // relies on the URL and path.
                                IFileIdentifier fileIdentifier = FileIdentifiers.valueOf(cachedFile.mUrl, cachedFile.mFile.getAbsolutePath(), 0);

                                ISicsImage sicsImage = sicsCache.get(fileIdentifier);

                                if ((sicsImage != null) && (sicsImage.isValid())) {
                                    //if sics object is in the cached state - we need to shuffle it to not loaded.
                                    if (sicsImage.getImageState(SicsOperationProgress.Current) == SicsImageState.NotLoaded) {
                                        mImagesToNotLoaded.add(sicsImage.getFileIdentifier().getFilename());
                                        sicsImage.registerObserver(ImageManagerBackgroundTasks.this);
                                        // Lowest priority, so these moves do not hold up images
                                        // the UI is asking for.
                                        sicsImage.requestPriority(0L);
                                        sicsImage.requestImageState(SicsImageState.Downloaded);

                                        movedToNotLoadedCount++;
                                    } else if (sicsImage.getImageState(SicsOperationProgress.Current) == SicsImageState.Downloaded) {
                                        sicsImage.requestPriority(0L);
                                        sicsImage.requestImageState(SicsImageState.NotLoaded);
                                        movedToDownloadedCount++;
                                    }
                                }
                            }
                            // Skipped when an exception is thrown, but signalCompletion below
                            // still runs, so the waiting task is always released.
                            sicsCache.commitTransaction();
                        } catch (SicsException e) {
                            Log.w(TAG, "Sics exception in ImageManagerBackgroundTasks.moveCachedFilesToDownloadedRunnable", e);
                        }

                        if ((movedToNotLoadedCount > 0) && (Utils.isSafeLoggable(TAG, Log.DEBUG)))
                            Log.d(TAG, mName+" Moved " + movedToNotLoadedCount + " files into mImagesToNotLoaded");
                        if ((movedToDownloadedCount > 0) && (Utils.isSafeLoggable(TAG, Log.DEBUG)))
                            Log.d(TAG, mName+" Mocws " + movedToDownloadedCount + " files into NotLoaded state");

                        if (Utils.isSafeLoggable(TAG, Log.DEBUG))
                            Log.d(TAG, mName + " moveCachedFilesToDownloadable done");
                        signalCompletion();
                    }
                };

                mLock.lock();
                try {
                    mCompleted = false;
                } finally {
                    mLock.unlock();
                }
                //set the runnable to run after this one
                mImageManagerThreadHandler.post(moveCachedFilesToDownloadedRunnable);
                // Returning false makes the scheduled task block in awaitCompletion until this
                // runnable finishes.
                return false;
            }
        }
        return true;
    }


    @Override
    public void onSicsReady() {

    }

    /**
     * When image enters a Downloaded state - then we need to send it back to an NotLoaded state to keep
     * the sics cache healthy.
     *
     * @param image the changed image
     */
    @Override
    public void onSicsImageChanged(ISicsImage image) {
        if (image.getImageState(SicsOperationProgress.Current) == SicsImageState.Downloaded)
        {
            // Only images this class pushed to Downloaded are sent back; other Downloaded images
            // are left alone.
            if (mImagesToNotLoaded.contains(image.getFileIdentifier().getFilename()))
            {
                //remove before requesting the NotLoaded state.
                if (mImagesToNotLoaded.remove(image.getFileIdentifier().getFilename())) {
                    image.deregisterObserver(this);

                    ISicsCache sicsCache = mImageManager.getSicsCache();

                    try {
                        sicsCache.startTransaction("doCacheCleanupSetToNotLoaded");

                        image.requestPriority(0L);
                        image.requestImageState(SicsImageState.NotLoaded);

                        sicsCache.commitTransaction();
                    } catch (SicsException e) {
                        Log.w(TAG, "Sics exception in ImageManagerBackgroundTasks.onSicsImageChanged", e);
                    }

                }
            }
        }
    }

    @Override
    public void onSicsError(ISicsImage image, SicsError sicsError) {
        // Drops tracking for an image that failed partway, so it is neither waited on nor moved
        // again.
        if (mImagesToNotLoaded.contains(image.getFileIdentifier().getFilename()))
        {
            //remove when error returned.
            if (mImagesToNotLoaded.remove(image.getFileIdentifier().getFilename())) {
                if (Utils.isSafeLoggable(TAG, Log.DEBUG))
                    Log.d(TAG, "Got error on in progress sics image.");
                image.deregisterObserver(this);
            }
    }
    }

    private void awaitCompletion() {
        mLock.lock();
        try {
            // Waits at most ten minutes for the completion flag. An interrupt returns early and
            // the interrupt status is restored.
            long nanos = TimeUnit.MINUTES.toNanos(10);
            while (!mCompleted && nanos > 0) {
                nanos = mCondition.awaitNanos(nanos);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            mLock.unlock();
        }
    }

    private void signalCompletion() {
        mLock.lock();
        try {
            // Records completion and wakes one waiting cleanup task.
            mCompleted = true;
            mCondition.signal();
        }
        finally {
            mLock.unlock();
        }
    }

    private class CachedFile {
        public File mFile;
        public long mCachedLastModified;
        public String mUrl;

        public CachedFile(File file) {
            mFile = file;
            // Read once here so the sort compares stable values even if a file changes while
            // sorting.
            mCachedLastModified = file.lastModified();
        }
    }
}
