/*
 * Stand-in for the device maker's image cache library (com.amazon.sics), which these machines lack:
 * a small working image cache that downloads images over HTTP(S) to the given path and decodes them
 * with BitmapFactory.
 */
package com.amazon.sics;

import android.content.Context;

import java.io.File;

/**
 * Builds an ISicsConfig.
 */
public final class SicsConfigs {

    private SicsConfigs() {
    }

    public static class Builder {
        private final Context mContext;
        private final String mName;
        private final int mOnDiskCount;
        private final int mInMemoryCount;
        private final int mMaxWidth;
        private final int mMaxHeight;
        private File mDlCacheDir;
        private SicsLogLevel mLogLevel = SicsLogLevel.Error;

        /**
         * @param onDiskCount how many downloaded files the cache keeps
         * @param inMemoryCount how many decoded images the cache holds
         * @param maxWidth the widest an image is decoded
         * @param maxHeight the tallest an image is decoded
         */
        public Builder(Context context, String cacheName, int onDiskCount, int inMemoryCount,
                int maxWidth, int maxHeight) {
            mContext = context;
            mName = cacheName;
            mOnDiskCount = onDiskCount;
            mInMemoryCount = inMemoryCount;
            mMaxWidth = maxWidth;
            mMaxHeight = maxHeight;
            mDlCacheDir = new File(context.getCacheDir(), cacheName);
        }

        public Builder setDlCacheDir(File dir) {
            mDlCacheDir = dir;
            return this;
        }

        public Builder setLogLevel(SicsLogLevel level) {
            mLogLevel = level;
            return this;
        }

        public ISicsConfig build() {
            return new Config(mContext, mName, mDlCacheDir.getAbsoluteFile(), mOnDiskCount,
                    mInMemoryCount, mMaxWidth, mMaxHeight, mLogLevel);
        }
    }

    static final class Config implements ISicsConfig {
        final Context mContext;
        final String mName;
        final File mDlCacheDir;
        final int mOnDiskCount;
        final int mInMemoryCount;
        final int mMaxWidth;
        final int mMaxHeight;
        final SicsLogLevel mLogLevel;

        Config(Context context, String name, File dlCacheDir, int onDiskCount, int inMemoryCount,
                int maxWidth, int maxHeight, SicsLogLevel logLevel) {
            mContext = context;
            mName = name;
            mDlCacheDir = dlCacheDir;
            mOnDiskCount = onDiskCount;
            mInMemoryCount = inMemoryCount;
            mMaxWidth = maxWidth;
            mMaxHeight = maxHeight;
            mLogLevel = logLevel;
        }

        @Override
        public File getDlCacheDir() {
            return mDlCacheDir;
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public int getDlCacheSize() {
            return mOnDiskCount;
        }
    }
}
