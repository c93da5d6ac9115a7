/*
 * Adapts the platform WebStorage singleton to the AmazonWebStorage API. Each query method wraps
 * the caller's AmazonValueCallback in a platform ValueCallback that forwards the result unchanged,
 * then hands that wrapper to WebStorage. Delete and quota-setting calls pass straight through, and
 * no state is kept here.
 */
package com.amazon.android.webkit.android;

import android.webkit.ValueCallback;
import android.webkit.WebStorage;

import com.amazon.android.webkit.AmazonValueCallback;
import com.amazon.android.webkit.AmazonWebStorage;

import java.util.Map;

/**
 * {@link AmazonWebStorage} backed by the platform {@link WebStorage}.
 */
public class AndroidWebStorage extends AmazonWebStorage {
    /**
     * {@inheritDoc}
     */
    @Override
    public void getOrigins(final AmazonValueCallback<Map> amazonValueCallback) {
        // The anonymous adapter captures the final amazonValueCallback so the platform can report
        // back later; the map goes through as received, with no copy or conversion.
        ValueCallback<Map> callback = new ValueCallback<Map>() {
            @Override
            public void onReceiveValue(Map value) {
                amazonValueCallback.onReceiveValue(value);
            }
        };
        WebStorage.getInstance().getOrigins(callback);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getUsageForOrigin(String origin, final AmazonValueCallback<Long> amazonValueCallback) {
        ValueCallback<Long> callback = new ValueCallback<Long>() {
            @Override
            public void onReceiveValue(Long value) {
                amazonValueCallback.onReceiveValue(value);
            }
        };
        // The origin string is passed through untouched; the usage value reaches the caller only
        // through the adapter above.
        WebStorage.getInstance().getUsageForOrigin(origin, callback);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteOrigin(String origin) {
        WebStorage.getInstance().deleteOrigin(origin);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteAllData() {
        // Clears storage for every origin at once, unlike deleteOrigin.
        WebStorage.getInstance().deleteAllData();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getQuotaForOrigin(String origin, final AmazonValueCallback<Long> amazonValueCallback) {
        ValueCallback<Long> callback = new ValueCallback<Long>() {
            @Override
            public void onReceiveValue(Long value) {
                amazonValueCallback.onReceiveValue(value);
            }
        };
        WebStorage.getInstance().getQuotaForOrigin(origin, callback);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setQuotaForOrigin(String origin, long quota) {
        // The quota value is handed to the platform exactly as given.
        WebStorage.getInstance().setQuotaForOrigin(origin, quota);
    }
}
