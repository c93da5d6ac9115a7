package com.amazon.android.webkit;

import android.graphics.Bitmap;

/**
 * Receives the icon of a page, requested from {@link AmazonWebIconDatabase}.
 */
public interface AmazonIconListener {

    /**
     * Called when the icon of a page is available.
     *
     * @param url the page's URL
     * @param icon the page's icon
     */
    void onReceivedIcon(String url, Bitmap icon);
}
