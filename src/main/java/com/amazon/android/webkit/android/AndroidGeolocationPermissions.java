/*
 * Adapts the Amazon geolocation permission interface to Android's GeolocationPermissions
 * singleton, keeping no state of its own. Allow and clear calls pass an origin straight through.
 * Queries return nothing directly; each wraps the Amazon callback in a platform ValueCallback
 * lambda, and the platform delivers the result through it.
 */
package com.amazon.android.webkit.android;

import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;

import com.amazon.android.webkit.AmazonGeolocationPermissions;
import com.amazon.android.webkit.AmazonValueCallback;

import java.util.Set;

public class AndroidGeolocationPermissions extends AmazonGeolocationPermissions {

    @Override
    public void getOrigins(AmazonValueCallback<Set<String>> amazonValueCallback) {
        // Forward the platform result to the Amazon callback
        ValueCallback<Set<String>> callback =
                origins -> amazonValueCallback.onReceiveValue(origins);
        // The origin set reaches the caller only through the callback, not as a return value of
        // this method.
        GeolocationPermissions.getInstance().getOrigins(callback);
    }

    @Override
    public void allow(String origin) {
        // The origin string is passed on unchanged, so the caller must give it in the form the
        // platform expects.
        GeolocationPermissions.getInstance().allow(origin);
    }

    @Override
    public void clear(String origin) {
        GeolocationPermissions.getInstance().clear(origin);
    }

    @Override
    public void getAllowed(String origin, AmazonValueCallback<Boolean> amazonValueCallback) {
        // The lambda is needed because the platform accepts only its own ValueCallback type, not
        // the Amazon one.
        ValueCallback<Boolean> callback = allowed -> amazonValueCallback.onReceiveValue(allowed);
        GeolocationPermissions.getInstance().getAllowed(origin, callback);
    }

    @Override
    public void clearAll() {
        GeolocationPermissions.getInstance().clearAll();
    }

}
