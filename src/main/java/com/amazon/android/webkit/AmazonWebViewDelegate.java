/*
 * Abstract base that an AmazonWebView forwards its work to, holding the view it serves and a set
 * of optional listeners. Setters store one listener each, and the matching on... handlers pass
 * scroll, overscroll, touch and URL-load events on to that listener, doing nothing when none is
 * set. A stored loading URL, when present, takes the place of the subclass's current URL. Nearly
 * all of the view and browsing API is left abstract, so each concrete delegate supplies the engine
 * behind it, while a few methods here have fixed defaults.
 */
package com.amazon.android.webkit;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.util.Map;

/**
 * A delegate class for {@link AmazonWebView}.
 */
public abstract class AmazonWebViewDelegate {

    /** If set this will override all actions related to the touch event */
    private View.OnTouchListener onTouchListenerOverride = null;

    /**
     * Stays null until setOnOverscrollByListener is called, and while it is null
     * onWebViewOverScrollBy drops each notification.
     */
    private AmazonOverScrollByListener overScrollByListener = null;

    private AmazonOnScrollChangedListener mOnScrollChangedListener = null;

    private AmazonWebView.OnUrlLoadRequestedListener mOnUrlLoadRequestedListener = null;

    /**
     * Override for getLoadingUrl; while null, that method falls through to the subclass's getUrl.
     */
    private String loadingUrl = null;

    /**
     * Has no explicit initializer, but as an object field it starts as null, the same as the
     * listeners above it.
     */
    private AmazonOnScrollingListener mOnScrollingListener;
    /**
     * The outer-facing {@link AmazonWebView} instance this {@link AmazonWebViewDelegate} manages.
     */
    private final AmazonWebView view;

    /**
     * @param view The public-facing {@link View} for this {@link AmazonWebViewDelegate}.
     */
    protected AmazonWebViewDelegate(AmazonWebView view) {
        // Kept final because it is the source handed to the touch override and the URL-load
        // listener, so callers see the wrapping view and not this delegate.
        this.view = view;
    }

    /**
     * Each setter replaces any earlier listener, and passing null switches the matching handler
     * back to doing nothing.
     */
    protected void setOnTouchOverride(View.OnTouchListener listener) {
        onTouchListenerOverride = listener;
    }

    protected void setOnOverscrollByListener(AmazonOverScrollByListener listener) {
        overScrollByListener = listener;
    }

    protected void setOnScrollChangedListener(AmazonOnScrollChangedListener listener) {
        mOnScrollChangedListener = listener;
    }

    /**
     * Only one URL-load listener is held at a time; a second call drops the first one.
     */
    protected void setOnUrlLoadRequested(AmazonWebView.OnUrlLoadRequestedListener listener) {
        mOnUrlLoadRequestedListener = listener;
    }

    protected void setOnScrollingListener(AmazonOnScrollingListener listener) {
        mOnScrollingListener = listener;
    }

    protected String getLoadingUrl() {
        // Example: after setLoadingUrl("a"), this returns "a" whatever getUrl reports; after
        // setLoadingUrl(null) it returns the subclass's getUrl result again.
        return loadingUrl != null ? loadingUrl : getUrl();

    }

    protected void setLoadingUrl(String loadingUrl) {
        this.loadingUrl = loadingUrl;
    }

    /* Listener handlers */

    protected boolean onWebViewTouchEvent(MotionEvent event) {
        // Returns false when no override is set, so the event counts as not consumed; otherwise
        // the override's own return value decides.
        return onTouchListenerOverride != null ? onTouchListenerOverride.onTouch(view, event) : false;
    }

    protected void onWebViewOverScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
                                         int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // All nine values go to the listener unchanged and in the same order, and nothing is
        // returned, so the listener cannot change the overscroll itself.
        if (overScrollByListener != null) {
            overScrollByListener.onOverScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                    maxOverScrollX, maxOverScrollY, isTouchEvent);
        }
    }

    /**
     * Passes only the new scroll position; the earlier position is not kept here.
     */
    protected void onWebViewScrollChanged(int newScrollX, int newScrollY) {
        if (mOnScrollChangedListener != null) {
            mOnScrollChangedListener.onScrollChanged(newScrollX, newScrollY);
        }
    }

    /**
     * The listener gets the wrapping view along with the requested URL string, which is passed on
     * as given, null included.
     */
    protected void onUrlLoadRequested(String urlRequested) {
        if (mOnUrlLoadRequestedListener != null) {
            mOnUrlLoadRequestedListener.urlLoadRequested(view, urlRequested);
        }
    }

    /**
     * Forwards both the step deltas and the resulting scroll position, unlike
     * onWebViewScrollChanged, which sends only the position.
     */
    protected void onWebViewScrolling(int deltaX, int deltaY, int scrollX, int scrollY) {
        if (mOnScrollingListener != null) {
            mOnScrollingListener.onScrolling(deltaX, deltaY, scrollX, scrollY);
        }
    }

    /* Protected API */

    /**
     * Returns the {@link AmazonWebView} which contains this {@link AmazonWebViewDelegate} instance.
     *
     * @return The WebView which contains this delegate.
     */
    protected AmazonWebView getWebView() {
        // Returns the same instance given to the constructor for the delegate's whole life.
        return view;
    }

    /**
     * Returns the MIME type of this WebView.
     *
     * @return The MIME type of this WebView.
     */
    protected String getMimeType() {
        // Fixed value that does not depend on the loaded content; a subclass has to override this
        // to report anything else.
        return "application/octet-stream";
    }

    /* Public API from ViewGroup/View */

    protected abstract boolean onTouchEvent(MotionEvent ev);

    protected abstract InputConnection onCreateInputConnection(EditorInfo outAttrs);

    /**
     * Empty default, so layout parameters are ignored unless a subclass overrides this.
     */
    protected void setLayoutParams(ViewGroup.LayoutParams params) {}

    protected abstract void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info);

    protected abstract boolean performAccessibilityAction(int action, Bundle arguments);

    protected abstract void onInitializeAccessibilityEvent(AccessibilityEvent event);

    protected abstract void onWindowFocusChanged(boolean hasWindowFocus);

    protected abstract void setOnKeyListener(View.OnKeyListener listener);

    protected abstract boolean shouldDelayChildPressedState();

    /* Public API from WebView */

    protected abstract void onPause();

    protected abstract void onResume();

    protected abstract void stopLoading();

    protected abstract void setSelectPopupHandler(AmazonSelectPopupHandler handler);

    protected abstract void setWebViewClient(AmazonWebViewClient client);

    protected abstract void requestImageRef(Message msg);

    protected abstract boolean canGoBack();

    /**
     * Declared public, unlike the other abstract methods here, so code outside the package and its
     * subclasses can call it on a delegate.
     */
    public abstract boolean zoomOut();

    protected abstract boolean setLayerType(int layerType, Paint paint);

    protected abstract int getProgress();

    protected abstract String getTitle();

    protected abstract void clearFormData();

    protected abstract String getUrl();

    /**
     * This overload returns a Picture directly, while the overloads further down return nothing
     * and take an AmazonPictureReadyListener instead.
     */
    protected abstract Picture capturePicture();

    /**
     * Default throws UnsupportedOperationException, so a delegate must override this before any
     * call to scrollBy reaches it.
     */
    protected void scrollBy(int x, int y) {
        throw new UnsupportedOperationException();
    }

    protected abstract void exitFullscreen();

    protected abstract boolean canGoForward();

    protected abstract void findAllAsync(String substring);

    protected abstract boolean pageDown(boolean bottom);

    protected abstract boolean requestFocus(int direction, Rect previouslyFocusedRect);

    protected abstract int getScrollBarStyle();

    protected abstract boolean overlayHorizontalScrollbar();

    /**
     * The boolean parameter is named fileName as it stands; dumpDomTree below takes the same
     * shape.
     */
    protected abstract void dumpRenderTree(boolean fileName);

    protected abstract int getContentHeight();

    /**
     * Returns an array of strings for the host and realm pair; setHttpAuthUsernamePassword further
     * down takes the same pair plus the two values to store.
     */
    protected abstract String[] getHttpAuthUsernamePassword(String host, String realm);

    protected abstract void setVerticalScrollbarOverlay(boolean overlay);

    /**
     * loadDataWithBaseURL further down is the variant that also takes a base URL and a history
     * URL.
     */
    protected abstract void loadData(String htmlData, String contentType, String encoding);

    protected abstract boolean isHorizontalScrollBarEnabled();

    protected abstract void loadWebArchive(String fileName);

    protected abstract void destroy();

    protected abstract void removeJavascriptInterface(String name);

    protected abstract boolean canGoBackOrForward(int steps);

    protected abstract void freeMemory();

    protected abstract void clearHistory();

    protected abstract void setDownloadListener(AmazonDownloadListener listener);

    protected abstract void findNext(boolean forward);

    protected abstract boolean overlayVerticalScrollbar();

    protected abstract void documentHasImages(Message response);

    protected abstract void saveWebArchive(String basename);

    protected abstract void clearCache(boolean includeDiskFiles);

    protected abstract void goBackOrForward(int steps);

    protected abstract void flingScroll(int vx, int vy);

    /**
     * loadUrl is overloaded; the second form further down also takes a map of extra HTTP headers.
     */
    protected abstract void loadUrl(String url);

    protected abstract String getOriginalUrl();

    protected abstract void setBackgroundColor(int color);

    protected abstract void setWebChromeClient(AmazonWebChromeClient client);

    protected abstract void invokeZoomPicker();

    protected abstract void clearSslPreferences();

    protected abstract void setContentDescription(CharSequence contentDescription);

    protected abstract void savePassword(String host, String username, String password);

    protected abstract String getTouchIconUrl();

    protected abstract void setVerticalScrollBarEnabled(boolean verticalScrollBarEnabled);

    protected abstract void clearMatches();

    protected abstract boolean performLongClick();

    protected abstract boolean canZoomIn();

    protected abstract boolean canZoomOut();

    protected abstract void addJavascriptInterface(Object object, String name);

    protected abstract Bitmap getFavicon();

    protected abstract void clearView();

    protected abstract boolean zoomIn();

    protected abstract float getScale();

    protected abstract void resumeTimers();

    protected abstract void notifyFindDialogDismissed();

    protected abstract void saveState(Bundle outState);

    protected abstract boolean isVerticalScrollBarEnabled();

    protected abstract boolean canScrollVertically(int direction);

    protected abstract void debugDump();

    protected abstract void computeScroll();

    protected abstract void postUrl(String url, byte[] postData);

    protected abstract void setNetworkAvailable(boolean networkUp);

    /**
     * Unlike saveState, which writes into the Bundle, this reads from it and returns an
     * AmazonWebBackForwardList.
     */
    protected abstract AmazonWebBackForwardList restoreState(Bundle inState);

    protected abstract void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl);

    protected abstract void capturePicture(int width, int height, int backgroundColor, AmazonPictureReadyListener callback);

    protected abstract void setNetworkType(String type, String subtype);

    protected abstract void setCertificate(SslCertificate certificate);

    protected abstract void setHttpAuthUsernamePassword(String host, String realm, String username, String password);

    /**
     * Declared public like zoomOut, and adds a start X and Y to the overload above it.
     */
    public abstract void capturePicture(int startX, int startY, int width, int height, int backgroundColor, AmazonPictureReadyListener callback);

    protected abstract boolean canScrollHorizontally(int direction);

    protected abstract AmazonWebBackForwardList copyBackForwardList();

    protected abstract void setOverScrollMode(int mode);

    protected abstract boolean pageUp(boolean top);

    protected abstract int getVerticalScrollOffset();

    protected abstract void loadUrl(String url, Map<String, String> additionalHttpHeaders);

    /**
     * Returns an int, while findAllAsync above returns nothing, and findNext and clearMatches act
     * on the same search.
     */
    protected abstract int findAll(String find);

    protected abstract void setMapTrackballToArrowKeys(boolean setMap);

    protected abstract void setScrollBarStyle(int style);

    protected abstract AmazonWebSettings getSettings();

    protected abstract SslCertificate getCertificate();

    protected abstract AmazonWebView.HitTestResult getHitTestResult();

    protected abstract boolean isPrivateBrowsingEnabled();

    protected abstract int getSolidColor();

    protected abstract void goForward();

    /**
     * Overload of saveWebArchive that returns nothing and takes an AmazonValueCallback of String
     * along with the name and an autoname flag.
     */
    protected abstract void saveWebArchive(String filename, boolean autoname, AmazonValueCallback<String> callback);

    protected abstract void setHorizontalScrollbarOverlay(boolean overlay);

    /**
     * Takes an AmazonDownloadDelegate, apart from setDownloadListener above, which takes an
     * AmazonDownloadListener.
     */
    protected abstract void setDownloadDelegate(AmazonDownloadDelegate listener);

    protected abstract void setFindIsUp(boolean findIsUp);

    protected abstract void setInitialScale(int scaleInPercent);

    protected abstract void setFindListener(AmazonFindListener listener);

    protected abstract void requestFocusNodeHref(Message hrefMsg);

    protected abstract void setHorizontalScrollBarEnabled(boolean horizontalScrollBarEnabled);

    protected abstract void dumpDisplayTree();

    protected abstract void dumpDomTree(boolean fileName);

    protected abstract boolean showFindDialog(String text, boolean showIme);

    protected abstract void dumpV8Counters();

    protected abstract void pauseTimers();

    protected abstract void reload();

    /**
     * Takes the client for the back and forward list, separate from the WebView client and the
     * chrome client set above.
     */
    protected abstract void setWebBackForwardListClient(
            AmazonWebBackForwardListClient client);

    /**
     * Paired with goForward and goBackOrForward, while canGoBack and canGoBackOrForward above
     * report whether such a move is possible.
     */
    protected abstract void goBack();

}
