package com.amazon.bueller.sics;

import android.util.Log;

import com.amazon.sics.ISicsCache;
import com.amazon.sics.ISicsImage;
import com.amazon.sics.SicsImageState;
import com.amazon.sics.SicsNotReadyException;
import com.amazon.sics.SicsOperationProgress;

import java.util.ConcurrentModificationException;

/**
 * Utilities for working with Sics
 */
public class SicsUtils {
    private static final String TAG = SicsUtils.class.getName();

    /**
     * Get the sics cache size
     *
     * Counts all cache entries in the selected state, including those still undergoing asynch
     * operation or in an error state.
     *
     * @param cache The sics cache
     * @param progress Can be Desired, Current, or Error.  Use Current.
     * @param state See ISicsImage.getImageState, use Available or Error
     * @return the size of the sics cache, or -1 on error
     */
    public static int getSicsCacheSize(ISicsCache cache, SicsOperationProgress progress, SicsImageState state) {
        // The only way to get the size is to walk the query result, so the cost grows with the
        // number of matching entries.
        try {
            int cacheObjectCount = 0;
            final Iterable<ISicsImage> cacheImages = cache.query(progress, state);
            for (@SuppressWarnings("unused") ISicsImage imageNotUsed : cacheImages) {
                cacheObjectCount++;
            }
            return cacheObjectCount;
        } catch (SicsNotReadyException e) {
            Log.w(TAG, "Error checking SICS cache size", e);
        } catch (ConcurrentModificationException e) {
            Log.w(TAG, "Error checking SICS cache size", e);
        }
        // Callers must handle -1 separately from a real count of zero.
        return -1;
    }


    public static int getSicsAvailableSize(ISicsCache sicsCache) {
        // Counts only images that are Available right now.
        return getSicsCacheSize(sicsCache, SicsOperationProgress.Current, SicsImageState.Available);
    }
}
