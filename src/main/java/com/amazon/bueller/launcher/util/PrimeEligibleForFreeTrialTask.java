/*
 * Queries the prime offers service, with an OAuth-authenticated GET, for whether the account can
 * start a free trial, and saves the answer to LauncherLibrarySettings in onPostExecute.
 * queryPrimeFreeTrialEligibility does the request and the parse, and returns null when there is no
 * account or the customerEligible key is absent. doInBackground turns IOException and
 * ClassCastException into false, and onPostExecute treats null like false.
 */
package com.amazon.bueller.launcher.util;

import android.util.Log;

import com.amazon.bueller.LauncherLibrarySettings;
import com.amazon.identity.auth.device.api.AuthenticatedHttpGet;
import com.amazon.identity.auth.device.api.AuthenticationAwareHttpClient;
import com.amazon.identity.auth.device.api.AuthenticationMethod;
import com.amazon.identity.auth.device.api.AuthenticationMethodFactory;
import com.amazon.identity.auth.device.api.AuthenticationType;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * This task will return true if the user is eligible for a free trial.
 * The result will be saved through LauncherLibrarySettings.setPrimeFreeTrialEligibility
 * and will also be returned from this task
 */
public class PrimeEligibleForFreeTrialTask extends AsyncPrimeTask {
    private final static String TAG = "PrimeEligibleForFreeTrialTask";
    private static final String URL = "https://prime.amazon.com/offers/isCustomerEligible?deviceTypeID=A2E0SNTXJVT7WK&marketplaceID=ATVPDKIKX0DER";
    private static final String PRIME_ELIGIBLE = "customerEligible";

    /**
     * Shared by every task; the static block below configures it once, before any use.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final JsonFactory FACTORY = new JsonFactory();

    static {
        MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean userEligible = false;

        try {
            // May assign null. Jackson parse errors are IOException subclasses and land in the
            // first catch; other runtime exceptions are not caught here.
            userEligible = queryPrimeFreeTrialEligibility();
        } catch (IOException e) {
            Log.e(TAG, "Failed to make a connection to the prime eligible service", e);
        } catch (ClassCastException cce) {
            Log.e(TAG, "Prime eligible's service returned in a format we can't handle properly!", cce);
        }

        return userEligible;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Only a non-null true marks the user eligible; null, false or a failed query all store
        // false.
        if(result != null && result) {
            LauncherLibrarySettings.getInstance().setPrimeFreeTrialEligibility(true);
        } else {
            LauncherLibrarySettings.getInstance().setPrimeFreeTrialEligibility(false);
        }
    }

    private static Boolean queryPrimeFreeTrialEligibility() throws IOException {
        Boolean eligible = null;
        if (!LauncherLibrarySettings.getInstance().hasAmazonAccount()) {
            // No account, eligibility stays unknown
        } else {
            AuthenticationMethodFactory authFactory = LauncherLibrarySettings.getInstance().getAuthenticationFactory();
            AuthenticationMethod oauth = authFactory.newAuthenticationMethod(AuthenticationType.OAuth);
            AuthenticationAwareHttpClient httpClient = new AuthenticationAwareHttpClient();

            HttpResponse response = httpClient.execute(new AuthenticatedHttpGet(URL, oauth));
            JsonParser jp = FACTORY.createJsonParser(response.getEntity().getContent());
            try {
                Map<String,Boolean> info = MAPPER.readValue(jp, Map.class);
                // The raw Map lets any JSON value through and the Boolean cast happens on this
                // assignment, so {"customerEligible":"yes"} throws ClassCastException here, which
                // doInBackground turns into false.
                eligible = info.get(PRIME_ELIGIBLE);
            } finally {
                // Closing the parser also closes the response stream, since Jackson closes its
                // source by default.
                jp.close();
            }
        }
        return eligible;
    }
}
