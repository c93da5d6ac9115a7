package com.DraroRa.Authentication;

import com.DraroRa.Identity.Common.IWebResponseParser;
import com.DraroRa.Identity.Common.WebRequest;
import com.DraroRa.Identity.Common.WebResponseParser;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

/**
 * Creates and configures AmazonWebserviceCall instances.
 */
public class AmazonWebserviceCaller implements IAmazonWebserviceCaller {
	
	/**
	 * Signs outgoing requests; null when no token auth provider was given
	 */
	private RequestSigner mRequestSigner = null;
	
	/**
	 * Null until setHostnameVerifier is called; passed to every call created here, so a later set
	 * affects only calls created afterwards.
	 */
	private HostnameVerifier mHostnameVerifier = null;
	
	private SSLSocketFactory mSocketFactory = null;

	/**
	 * 
	 * @param tokenAuthProvider token auth provider instance
	 */
    public AmazonWebserviceCaller(ITokenAuthProvider tokenAuthProvider) {
        // note: if an auth provider has been configured, then use it to sign all requests
        if (null != tokenAuthProvider) {
            mRequestSigner = new RequestSigner(tokenAuthProvider);
        }
    }
    
    /**
     * Creates a caller that uses the given request signer
     * @param requestSigner
     */
    public AmazonWebserviceCaller(final RequestSigner requestSigner) {
    	// May be null; calls created then get a null signer, same as the token-provider
    	// constructor with null.
    	mRequestSigner = requestSigner;
    }
    
    /**
     * Set hostnameVerifier
     * @param hostnameVerifier
     */
    public void setHostnameVerifier(final HostnameVerifier hostnameVerifier) {
    	mHostnameVerifier = hostnameVerifier;
    }
    
    /**
     * Set SSLSocketFactory
     * @param sslSocketFactory
     */
    public void setSSLSocketFactory(final SSLSocketFactory sslSocketFactory) {
        mSocketFactory = sslSocketFactory;
    }

    /**
     * Set if the call should be authenticated with legacy or token manager based authentication
     * @param useLegacyAuthentication whether legacy authentication is used
     */
    public void setUsingLegacyAuthentication(final boolean useLegacyAuthentication) {
        // Throws NullPointerException when the caller was built with a null token auth provider or
        // a null signer, since mRequestSigner stays null then.
        mRequestSigner.setUseLegacyAuthentication(useLegacyAuthentication);
    }

    /**
     * Check if the call is being authenticated through legacy or token manager based authentication
     * @return whether legacy authentication is used
     */
    public boolean getUsingLegacyAuthentication() {
        // Same null precondition as the setter: needs a request signer to have been given.
        return mRequestSigner.getUseLegacyAuthentication();
    }

    @Override
    public AmazonWebserviceCall createCall(
    		final WebRequest webRequest,
    		final IAmazonWebServiceCallback onCompleteFunc) {

    	AmazonWebserviceCall call = null;
    	// All calls share the one RequestSigner, so a legacy-auth switch applies to every call
    	// made afterwards.
    	call = new AmazonWebserviceCall(webRequest, onCompleteFunc, mRequestSigner);
    	initializeWebserviceCall(call);
    	return call;
    }

    @Override
    public AmazonWebserviceCall createCall(
    		final WebRequest webRequest, 
    		final IWebResponseParser webResponseParser,
    		final IAmazonWebserviceCallListener callback) {

    	IAmazonWebServiceCallback onCompleteFunc =
    			new StandardAmazonWebServiceCallback(webResponseParser, callback, webRequest.getAuthenticationRequired());
    	AmazonWebserviceCall call = new AmazonWebserviceCall(webRequest, onCompleteFunc, mRequestSigner);
    	initializeWebserviceCall(call);
    	return call;

    }

    /**
     * Wraps a WebResponseParser so it can be used as an IWebResponseParser
     * @param webRequest
     * @param xmlWebResponseParser
     * @param callback
     * @return the configured call
     */
    @Override
    public AmazonWebserviceCall createCall(
    		final WebRequest webRequest, 
    		final WebResponseParser xmlWebResponseParser, 
    		final IAmazonWebserviceCallListener callback) {
    	
    	return this.createCall(
    			webRequest, 
    			new WebResponseParserAdapter(xmlWebResponseParser), 
    			callback
    			);
    }
    
    /**
     * Both values may be null; each call receives whatever is set at creation time.
     */
    private void initializeWebserviceCall(final AmazonWebserviceCall call) {
        call.setHostnameVerifier(mHostnameVerifier);
        call.setSSLSocketFactory(mSocketFactory);
    }
}
