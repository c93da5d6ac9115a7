/*
 * Checks how TokenRequestHelpers.getRequestHostURL builds a host URL from the protocol, a domain,
 * and LibraryInfo's app state. The domain comes from the request bundle's domain key, from the
 * third argument when the bundle lacks it, or from a default when the request is null.
 */
package com.amazon.identity.auth.device.endpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.amazon.identity.auth.device.AccountManagerConstants.OVERIDE_APP_STATE;
import com.amazon.identity.auth.device.LibraryInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TokenRequestHelpersTest {

    /**
     * The app-state override is static, so it goes back to NO_FORCE after the test to keep later
     * tests on the default, prod state.
     */
    @After
    public void resetState() {
        LibraryInfo.setOverrideAppState(OVERIDE_APP_STATE.NO_FORCE);
    }

    /**
     * In prod the domain gets a "www" prefix. With a null request the default domain is used.
     * FORCE_DEVO switches to a development host and makes isProd false. FORCE_PRE_PROD puts
     * "pre-prod" before the request's domain. Under FORCE_PROD, an empty bundle falls back to the
     * third argument's domain.
     */
    @Test
    public void hostUrlFollowsTheLibraryState() {
        Bundle request = new Bundle();
        request.putString("com.amazon.identity.ap.domain", ".amazon.co.uk");

        assertTrue(LibraryInfo.isProd());
        assertEquals("https://www.amazon.co.uk",
                TokenRequestHelpers.getRequestHostURL(request, TokenRequestHelpers.PROTOCOL.HTTPS, null));
        assertEquals("http://www.amazon.com",
                TokenRequestHelpers.getRequestHostURL(null, TokenRequestHelpers.PROTOCOL.HTTP, null));

        LibraryInfo.setOverrideAppState(OVERIDE_APP_STATE.FORCE_DEVO);
        assertFalse(LibraryInfo.isProd());
        assertEquals("https://development.amazon.com",
                TokenRequestHelpers.getRequestHostURL(null, TokenRequestHelpers.PROTOCOL.HTTPS, null));

        LibraryInfo.setOverrideAppState(OVERIDE_APP_STATE.FORCE_PRE_PROD);
        assertEquals("https://pre-prod.amazon.co.uk",
                TokenRequestHelpers.getRequestHostURL(request, TokenRequestHelpers.PROTOCOL.HTTPS, null));

        LibraryInfo.setOverrideAppState(OVERIDE_APP_STATE.FORCE_PROD);
        assertTrue(LibraryInfo.isProd());
        assertEquals("https://www.amazon.de", TokenRequestHelpers.getRequestHostURL(
                new Bundle(), TokenRequestHelpers.PROTOCOL.HTTPS, ".amazon.de"));
    }
}
