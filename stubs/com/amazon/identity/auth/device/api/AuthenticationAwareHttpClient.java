/*
 * Stand-in for the device maker's sign-in SDK (com.amazon.identity.auth.device.api), which these
 * machines lack, and for the purchase services it reaches: no request leaves the machine. The
 * Prime benefits service answers that the account has no benefit, and the free-trial offer
 * service that it is not eligible; any other URL fails as unreachable.
 */
package com.amazon.identity.auth.device.api;

import android.util.Log;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;

/**
 * Sends authenticated requests.
 */
public class AuthenticationAwareHttpClient {
    private static final String TAG = AuthenticationAwareHttpClient.class.getSimpleName();

    private static final String BENEFITS_PATH = "/benefits/authenticated-customer/benefits";
    private static final String FREE_TRIAL_PATH = "/offers/isCustomerEligible";

    /**
     * Answers the request as an unpaid account's.
     *
     * @throws IOException when the URL names no service this stand-in answers for
     */
    public HttpResponse execute(AuthenticatedHttpGet request) throws IOException {
        final String body;
        String path = URI.create(request.getUrl()).getPath();
        if (BENEFITS_PATH.equals(path)) {
            body = "{\"benefits\":[]}";
        } else if (FREE_TRIAL_PATH.equals(path)) {
            body = "{\"customerEligible\":false}";
        } else {
            throw new IOException("No service answers " + request);
        }
        Log.i(TAG, request + ": " + body);
        HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, HttpStatus.SC_OK, "OK");
        response.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
        return response;
    }
}
