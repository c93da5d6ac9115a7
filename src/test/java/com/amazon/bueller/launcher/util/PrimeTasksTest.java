/*
 * Runs PrimeDetectionTask and PrimeEligibleForFreeTrialTask inline through the authenticated HTTP
 * client. For each case it checks what the tasks return, what the detection task passes to its
 * callback, and what both tasks store in LauncherLibrarySettings. The cases are no account, the
 * client's default answer, a paid answer, and an unreadable answer, with the last two supplied by
 * a shadow client. A null result means unknown. setUp sets both stored flags to the opposite of
 * what each test expects, so every passing check proves that a write happened.
 */
package com.amazon.bueller.launcher.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.amazon.bueller.LauncherLibrarySettings;
import com.amazon.host.Launcher;
import com.amazon.identity.auth.device.api.AuthenticatedHttpGet;
import com.amazon.identity.auth.device.api.AuthenticationAwareHttpClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PrimeTasksTest {

    /**
     * The services' answer as a paying or a broken service gives it, in place of the stand-in's
     * unpaid one.
     */
    @Implements(AuthenticationAwareHttpClient.class)
    public static class ShadowAnsweringClient {
        /**
         * Static so that each test can set the body before its task runs; every test that uses
         * this shadow sets it first.
         */
        static String sAnswer;

        @Implementation
        protected HttpResponse execute(AuthenticatedHttpGet request) throws Exception {
            // Always returns 200 OK, so only the body decides the outcome.
            HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
            response.setEntity(new StringEntity(sAnswer));
            return response;
        }
    }

    /**
     * The same singleton the tasks read and write.
     */
    private final LauncherLibrarySettings mSettings = LauncherLibrarySettings.getInstance();
    /**
     * Records each callback value in order; JUnit creates a new test instance per test, so the
     * list starts empty each time.
     */
    private final List<Boolean> mCallbacks = new ArrayList<Boolean>();

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        Launcher.install(context);
        mSettings.init(context);
        // AsyncTask work runs inline, so execute().get() returns as soon as the task is done.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Both checks start from the opposite of what they should find.
        mSettings.setHasPrimeAccount(true);
        mSettings.setPrimeFreeTrialEligibility(true);
    }

    private void signIn() {
        // Adds an account to the shadow AccountManager; without one, both tasks return null.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("viewer@example.com", "example"));
    }

    private Boolean detectPrime() throws Exception {
        Boolean result = new PrimeDetectionTask(new ObjectCallback<Boolean>() {
            @Override
            public void onCallback(Boolean value) {
                mCallbacks.add(value);
            }
        }).execute().get();
        // Runs whatever the task posted to the main looper, such as its callback, before the
        // result is checked.
        ShadowLooper.idleMainLooper();
        return result;
    }

    private Boolean checkFreeTrial() throws Exception {
        Boolean result = new PrimeEligibleForFreeTrialTask().execute().get();
        ShadowLooper.idleMainLooper();
        return result;
    }

    @Test
    public void withoutAnAccountPrimeIsUnknown() throws Exception {
        // With no account, detection is unknown: the callback is never called and the stored flag
        // keeps the true set in setUp.
        assertNull(detectPrime());
        assertTrue(mCallbacks.isEmpty());
        assertTrue(mSettings.hasPrimeAccount());

        assertNull(checkFreeTrial());
    }

    @Test
    public void anUnpaidAccountHasNoPrimeAndNoTrial() throws Exception {
        signIn();
        // With the client's default answer, detection gives false and passes false to the
        // callback.
        assertFalse(detectPrime());
        assertEquals(false, mCallbacks.get(0));
        assertFalse(mSettings.hasPrimeAccount());

        assertFalse(checkFreeTrial());
        assertFalse(mSettings.hasPrimeFreeTrialEligibility());
    }

    @Test
    @Config(shadows = ShadowAnsweringClient.class)
    public void aPaidAnswerGivesPrimeAndTheTrial() throws Exception {
        signIn();
        mSettings.setHasPrimeAccount(false);
        mSettings.setPrimeFreeTrialEligibility(false);
        // A benefits array in which one entry, among others, has type FREE_STREAMING_VIDEO makes
        // detection return true.
        ShadowAnsweringClient.sAnswer =
                "{\"benefits\":[{\"type\":\"OTHER\"},{\"type\":\"FREE_STREAMING_VIDEO\"}]}";
        assertTrue(detectPrime());
        assertEquals(true, mCallbacks.get(0));
        assertTrue(mSettings.hasPrimeAccount());

        // customerEligible set to true makes the trial check return true and store it.
        ShadowAnsweringClient.sAnswer = "{\"customerEligible\":true,\"offer\":\"trial\"}";
        assertTrue(checkFreeTrial());
        assertTrue(mSettings.hasPrimeFreeTrialEligibility());
    }

    @Test
    @Config(shadows = ShadowAnsweringClient.class)
    public void anUnreadableAnswerIsUnknownAndStoresFalse() throws Exception {
        signIn();
        // A body that is not JSON makes detection return null and pass null to its callback, yet
        // false is stored; the trial check returns false.
        ShadowAnsweringClient.sAnswer = "<html>Service unavailable</html>";
        assertNull(detectPrime());
        assertNull(mCallbacks.get(0));
        assertFalse(mSettings.hasPrimeAccount());

        assertFalse(checkFreeTrial());
        assertFalse(mSettings.hasPrimeFreeTrialEligibility());
    }
}
