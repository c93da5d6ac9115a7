/*
 * Stand-in for the device maker's sign-in SDK (com.amazon.identity.auth.device.api), which these
 * machines lack: a GET request to be sent with an account's authentication.
 */
package com.amazon.identity.auth.device.api;

/**
 * A GET of a URL, authenticated by the given method.
 */
public class AuthenticatedHttpGet {
    private final String mUrl;
    private final AuthenticationMethod mMethod;

    public AuthenticatedHttpGet(String url, AuthenticationMethod method) {
        mUrl = url;
        mMethod = method;
    }

    String getUrl() {
        return mUrl;
    }

    @Override
    public String toString() {
        return "GET " + mUrl + " (" + mMethod + ")";
    }
}
