package com.amazon.android.webkit;

/**
 * Stores information about the proxy server used to access the Internet.
 */
public class ProxyInfo {

    /**
     * Fields are final and set once, so a ProxyInfo keeps the same values for its whole life.
     */
    private final String endpoint;
    private final String authToken;
    private final boolean amazonProxy;

    /**
     * Instantiates a new proxy information.
     *
     * @param endpoint      the endpoint URL for the proxy server
     * @param authToken     the authorization token required to access the proxy server
     * @param amazonProxy whether an Amazon proxy is used
     */
    public ProxyInfo(String endpoint, String authToken, boolean amazonProxy) {
        // Only endpoint is required; authToken may be null when the proxy needs no authorization.
        if (endpoint == null) {
            throw new IllegalArgumentException("endpoint can't be null");
        }

        this.endpoint = endpoint;
        this.authToken = authToken;
        this.amazonProxy = amazonProxy;
    }

    /**
     * Returns the endpoint URL for the proxy server.
     *
     * @return the endpoint URL
     */
    public String getEndpoint() {
        return endpoint;
    }

    /**
     * Returns the authorization token required to access the proxy server.
     *
     * @return the authorization token
     */
    public String getAuthToken() {
        return authToken;
    }

    /**
     * Returns whether an Amazon proxy is used or not.
     *
     * @return true if an Amazon proxy is used
     */
    public boolean isAmazonProxy() {
        return amazonProxy;
    }
}
