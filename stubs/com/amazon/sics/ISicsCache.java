/*
 * Stand-in for the device maker's image cache library (com.amazon.sics), which these machines lack:
 * a small working image cache that downloads images over HTTP(S) to the given path and decodes them
 * with BitmapFactory.
 */
package com.amazon.sics;

/**
 * The image cache: one ISicsImage for each identifier.
 */
public interface ISicsCache {
    void registerObserver(ISicsObserver observer);

    ISicsConfig getConfig();

    /** The image for this identifier, made on first use. */
    ISicsImage get(IFileIdentifier id) throws SicsException;

    /** Holds back the state requests made until the matching commitTransaction; nests. */
    void startTransaction(String tag) throws SicsException;

    void commitTransaction() throws SicsException;

    /** A snapshot of the images whose state for the given progress is the given state. */
    Iterable<ISicsImage> query(SicsOperationProgress progress, SicsImageState state)
            throws SicsNotReadyException;
}
