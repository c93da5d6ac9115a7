/*
 * Builds the host URL for token exchange and sign-out requests, and holds the key names for
 * request parameters, tokens and device info. getRequestHostURL picks a domain from the argument,
 * then from the request bundle, then from a default. It then prefixes that domain with a scheme
 * and a stage-specific host prefix chosen from the library's override state.
 */
package com.amazon.identity.auth.device.endpoint;

import android.os.Bundle;

import com.amazon.identity.auth.device.LibraryInfo;
import com.amazon.identity.auth.device.utils.MAPLog;

/**
 * Helper class containing constants and methods needed to create a token request
 */
public final class TokenRequestHelpers
{
    private static final String TAG = TokenRequestHelpers.class.getName();
    public static final String EXCHANGE_END_POINT = "/ap/exchangetoken";
    public static final String REVOKE_END_POINT = "/auth/signout";

    public enum PROTOCOL
    {
        HTTP, HTTPS;

        @Override
        public String toString()
        {
            return super.toString().toLowerCase() + "://";
        }
    }

    public static final String DEV_PORT = "443";
    public static final String PROD_PORT = "443";

    public static final String ANDROID_OS_NAME = "Android";

    public static final String DOMAIN = "domain";
    /**
     * The leading dot lets a host prefix join directly without a separator, e.g. "www" +
     * ".amazon.com".
     */
    public static final String DEFAULT_DOMAIN = ".amazon.com";
    public static final String PROD_PREFIX = "www";
    public static final String DEVO_PREFIX = "development";
    public static final String PRE_PROD_PREFIX = "pre-prod";

    // Request parameters
    public static final String APP_NAME = "app_name";
    public static final String APP_VERSION = "app_version";
    public static final String SOURCE_TOKEN = "source_token";
    public static final String REQUESTED_TOKEN_TYPE = "requested_token_type";
    public static final String RESP_TOKENS = "tokens";

    // Tokens
    public static final String ACCESS_TOKEN = "access_token";
    public static final String AUTH_COOKIES = "auth_cookies";
    public static final String DMS_TOKEN = "dms_token";
    public static final String REFRESH_TOKEN = "refresh_token";
    public static final String SOURCE_TOKEN_TYPE = "source_token_type";
    public static final String RESP_COOKIES = "cookies";

    // Device Info
    public static final String DI_HW_NAME = "di.hw.name";
    public static final String DI_OS_NAME = "di.os.name";
    public static final String DI_OS_VERSION = "di.os.version";
    public static final String DI_SDK_VERSION = "di.sdk.version";
    public static final String DI_HW_VERSION = "di.hw.version";

    /**
     * The private constructor prevents instantiation, since the class only holds static members.
     */
    private TokenRequestHelpers() { }

    /**
     * A null httpProtocol would throw when its toString is called below, since every switch branch
     * uses it.
     */
    public static String getRequestHostURL(final Bundle requestInfo, final PROTOCOL httpProtocol,
            final String providedDomain) {
        String domain = providedDomain;
        if (domain == null) {
            MAPLog.d(TAG, "No domain passed into Request, attemping to get from CallingApplicationInfo");

            if (requestInfo != null) {
                // The bundle is read only when no domain argument was given; a null bundle or a
                // missing key leaves domain null, so the default applies.
                domain = requestInfo.getString("com.amazon.identity.ap.domain");
            }
        }

        if (domain == null) {
            domain = DEFAULT_DOMAIN;
            MAPLog.d(TAG, "No domain in CallingApplicationInfo");
        }

        String protocolAndPrefix;
        switch (LibraryInfo.getOverrideLibraryState()) {
            // Each stage has its own host prefix before the domain.
            case FORCE_DEVO:
                protocolAndPrefix = httpProtocol.toString() + DEVO_PREFIX;
                break;
            case FORCE_PRE_PROD:
                protocolAndPrefix = httpProtocol.toString() + PRE_PROD_PREFIX;
                break;
            default:
                protocolAndPrefix = httpProtocol.toString() + PROD_PREFIX;
                break;
        }

        return protocolAndPrefix + domain;
    }
}
