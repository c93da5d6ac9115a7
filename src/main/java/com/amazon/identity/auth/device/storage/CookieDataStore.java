/*
 * Abstract cookie store keyed by directed id and domain: the public getters and setters forward to
 * two protected hooks that subclasses implement.
 */
package com.amazon.identity.auth.device.storage;

import android.content.Context;

public abstract class CookieDataStore {
    public static final String COOKIE_STORAGE_NAMESPACE = "com.amazon.identity.auth.device.cookiekeys.namespace";
    public static final String NON_AUTH_COOKIE_STORAGE_NAMESPACE = "com.amazon.identity.auth.device.cookiekeys.namespace.nonAuth";

    public abstract boolean clearCookies(Context context, String directedId);

    /**
     * Both getNonAuthCookies and getAllCookies end here, so implementations must accept a null
     * directed id.
     */
    protected abstract String getCookies(String directedId, String domain);

    // A null directed id selects the cookies not tied to any account.
    public String getNonAuthCookies(String domain) {
        return this.getCookies(null, domain);
    }

    public String getAllCookies(String directedId, String domain) {
        return this.getCookies(directedId, domain);
    }

    /**
     * Implementations must also handle the null directed id that setNonAuthCookies passes.
     */
    protected abstract void setCookies(String directedId, String domain, String value);

    public void setNonAuthCookies(String domain, String value) {
        this.setCookies(null, domain, value);
    }

    public void setAllCookies(String directedId, String domain, String value) {
        this.setCookies(directedId, domain, value);
    }
}
