/*
 * Stand-in for the device maker's image cache library (com.amazon.sics), which these machines lack:
 * a small working image cache that downloads images over HTTP(S) to the given path and decodes them
 * with BitmapFactory.
 */
package com.amazon.sics;

import java.io.File;
import java.util.Objects;

/**
 * Makes IFileIdentifiers: for a local file (its path) or for a download (the URL and the path the
 * file goes to).
 */
public final class FileIdentifiers {

    private FileIdentifiers() {
    }

    /** The identifier of a local file, or null where the path names no file. */
    public static IFileIdentifier valueOf(String path) {
        return path != null && new File(path).isFile() ? new Id(path, path, 0) : null;
    }

    /** The identifier of a local file or a named image, with a parameter. */
    public static IFileIdentifier valueOf(String path, long param) {
        return new Id(path, path, param);
    }

    /** The identifier of an image downloaded from url to downloadPath. */
    public static IFileIdentifier valueOf(String url, String downloadPath, long param) {
        return new Id(url, downloadPath, param);
    }

    static final class Id implements IFileIdentifier {
        final String mSource;
        final String mPath;
        final long mParam;

        Id(String source, String path, long param) {
            mSource = source;
            mPath = path;
            mParam = param;
        }

        @Override
        public String getFilename() {
            return mSource;
        }

        /** True for a download: its file comes from the URL and goes with the image. */
        boolean isDownload() {
            return !mSource.equals(mPath);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Id)) {
                return false;
            }
            Id other = (Id) o;
            return Objects.equals(mSource, other.mSource) && Objects.equals(mPath, other.mPath)
                    && mParam == other.mParam;
        }

        @Override
        public int hashCode() {
            return Objects.hash(mSource, mPath, mParam);
        }

        @Override
        public String toString() {
            return mSource;
        }
    }
}
