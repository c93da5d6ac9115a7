/*
 * Asks the prime benefits service, over an OAuth-authenticated GET, whether the signed-in account
 * holds the free streaming video benefit, and records the answer in LauncherLibrarySettings. While
 * it is being worked out the result has three states: null means unknown. The finally block stores
 * unknown as false but passes the raw value, null included, to the optional callback. When there
 * is no account, nothing is stored, no callback fires and null is returned.
 */
package com.amazon.bueller.launcher.util;

import android.util.Log;

import com.amazon.bueller.LauncherLibrarySettings;
import com.amazon.bueller.UnhandledException;
import com.amazon.identity.auth.device.api.AuthenticatedHttpGet;
import com.amazon.identity.auth.device.api.AuthenticationAwareHttpClient;
import com.amazon.identity.auth.device.api.AuthenticationMethod;
import com.amazon.identity.auth.device.api.AuthenticationMethodFactory;
import com.amazon.identity.auth.device.api.AuthenticationType;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This content detector will query if a given user has prime or not considered prime.
 * <b>NOTE</b> this will only determine if the user is a member or not, not whether the
 * device the user is currently signed into is enabled for playing prime content.
 */
public class PrimeDetectionTask extends AsyncPrimeTask {
    private static final String URL = "https://prime.amazon.com/benefits/authenticated-customer/benefits?benefitTypes=FREE_STREAMING_VIDEO&deviceType=A2E0SNTXJVT7WK&m=ATVPDKIKX0DER";

    private static final String BENEFITS_TAG = "benefits";
    private static final String TYPE_TAG = "type";
    private static final String BENEFIT_PRIME_VIDEO = "FREE_STREAMING_VIDEO";

    private static final String TAG = "PrimeDetectionTask";
    /**
     * Optional; null when built with the no-argument constructor, in which case the result is only
     * stored and returned.
     */
    private final ObjectCallback<Boolean> mCallback;

    public PrimeDetectionTask() {
        this(null);
    }

    public PrimeDetectionTask(ObjectCallback<Boolean> callback) {
        mCallback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Stays null on every failure path so the finally block can tell an unknown status from a
        // confirmed false.
        Boolean hasPrime = null;
        if (!LauncherLibrarySettings.getInstance().hasAmazonAccount()) {
            Log.w(TAG, "Cannot check prime status user has no account");
        } else {
            try {
                if(Utils.isSafeLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Starting prime check");
                }
                AuthenticationMethodFactory authFactory = LauncherLibrarySettings.getInstance().getAuthenticationFactory();
                AuthenticationMethod oauth = authFactory.newAuthenticationMethod(AuthenticationType.OAuth);
                AuthenticationAwareHttpClient httpClient = new AuthenticationAwareHttpClient();
                InputStream responseInputStream = httpClient.execute(new AuthenticatedHttpGet(URL, oauth)).getEntity().getContent();
                byte[] primeData;
                try {
                    primeData = IOUtils.toByteArray(responseInputStream);
                } finally {
                    // The stream is closed whether or not reading succeeds.
                    IOUtils.closeQuietly(responseInputStream);
                }
                String primeDataString = new String(primeData, "UTF-8");

                JSONObject jObject = new JSONObject(primeDataString);
                //get the array of benefits and look for the prime video benefit
                JSONArray benefits = jObject.getJSONArray(BENEFITS_TAG);

                // One matching element is enough, and the loop stops at the first. A benefit
                // without a type key makes get throw JSONException, which abandons the whole scan;
                // a type that is not a string just fails equals.
                for (int idx = 0; idx < benefits.length(); idx++) {
                    JSONObject benefit = benefits.getJSONObject(idx);
                    if (benefit.get(TYPE_TAG).equals(BENEFIT_PRIME_VIDEO)) {
                        hasPrime = true;
                        break;
                    }
                }

                // A response whose benefits array is empty or has no matching type, e.g.
                // {"benefits":[]}, ends here as a confirmed false rather than as unknown.
                if (hasPrime == null) {
                    hasPrime = false;
                }
            } catch (IOException e) {
                Log.e(TAG, "Failed to make a connection to the prime benefit's service", e);
            } catch (ClassCastException cce) {
                Log.e(TAG, "Prime benefit's service returned in a format we can't handle properly!", cce);
            } catch (JSONException je) {
                Log.e(TAG, "Prime benefit service returned invalid JSON!", je);
            } catch (Throwable t) {
                // Any other error goes to UnhandledException; hasPrime is still null, so the
                // finally block records false and still fires the callback.
                UnhandledException.onException(TAG, t);
            } finally {
                // Runs after success or after any caught failure, so for an account holder the
                // settings are written and the callback fires once, on the thread running
                // doInBackground.
                if(hasPrime != null) {
                    Log.i(TAG, String.format("User %1$s prime account", hasPrime ? "HAS" : "DOES NOT HAVE"));
                    LauncherLibrarySettings.getInstance().setHasPrimeAccount(hasPrime);
                } else {
                    Log.i(TAG, "Could not determine prime status");
                    // false is our failsafe when the prime status could not be determined
                    LauncherLibrarySettings.getInstance().setHasPrimeAccount(false);
                }

                if(mCallback != null) {
                    mCallback.onCallback(hasPrime);
                }
            }
        }
        return hasPrime;
    }
}
