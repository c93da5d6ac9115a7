package com.amazon.android.webkit;

/**
 * Keeps the icons of the pages the web view shows.
 */
public abstract class AmazonWebIconDatabase {

    /**
     * Opens the database in a directory.
     *
     * @param path the directory
     */
    public abstract void open(String path);

    /**
     * Closes the database.
     */
    public abstract void close();

    /**
     * Removes every icon.
     */
    public abstract void removeAllIcons();

    /**
     * Requests the icon of a page.
     *
     * @param url the page's URL
     * @param listener receives the icon
     */
    public abstract void requestIconForPageUrl(String url, AmazonIconListener listener);

    /**
     * Keeps the icon of a page; each call is matched by a release.
     *
     * @param url the page's URL
     */
    public abstract void retainIconForPageUrl(String url);

    /**
     * Releases an icon kept by retainIconForPageUrl.
     *
     * @param url the page's URL
     */
    public abstract void releaseIconForPageUrl(String url);
}
