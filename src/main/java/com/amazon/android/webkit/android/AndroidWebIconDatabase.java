/*
 * Adapts the Amazon web icon database interface to Android's WebIconDatabase singleton, and each
 * method passes its arguments straight through. Icon requests reach the caller only through a
 * listener. A platform IconListener lambda forwards the page URL and bitmap to the Amazon
 * listener. Retain and release are passed through separately, so callers are expected to pair them
 * for each page URL.
 */
package com.amazon.android.webkit.android;

import android.graphics.Bitmap;
import android.webkit.WebIconDatabase;

import com.amazon.android.webkit.AmazonIconListener;
import com.amazon.android.webkit.AmazonWebIconDatabase;

public class AndroidWebIconDatabase extends AmazonWebIconDatabase {

    @Override
    public void open(String path) {
        // The path names where the platform stores its icon database; the other calls act on the
        // database opened here.
        WebIconDatabase.getInstance().open(path);
    }

    @Override
    public void close() {
        WebIconDatabase.getInstance().close();
    }

    @Override
    public void removeAllIcons() {
        WebIconDatabase.getInstance().removeAllIcons();
    }

    @Override
    public void releaseIconForPageUrl(String url) {
        WebIconDatabase.getInstance().releaseIconForPageUrl(url);
    }

    @Override
    public void requestIconForPageUrl(String url, AmazonIconListener amazonIconlistener) {
        // Forward the received icon to the Amazon listener
        WebIconDatabase.IconListener listener =
                (String pageUrl, Bitmap icon) -> amazonIconlistener.onReceivedIcon(pageUrl, icon);
        // The icon may arrive later than this call returns, and the forwarded URL is the one the
        // platform reports rather than the url argument.
        WebIconDatabase.getInstance().requestIconForPageUrl(url, listener);
    }

    @Override
    public void retainIconForPageUrl(String url) {
        // The platform counts retains for each page URL, so every call here should be matched by a
        // later releaseIconForPageUrl for the same url.
        WebIconDatabase.getInstance().retainIconForPageUrl(url);
    }
}
