/*
 * Checks MAPAccountManagerListenerAdapter.wrap, which turns a Callback into a listener and returns
 * an adapter unchanged rather than wrapping it again. onComplete reaches the callback's onSuccess,
 * while onAuthError and onForceUpdate reach onError, and direct onSuccess and onError calls pass
 * straight through. The expected list, in call order, shows each call is forwarded once to the
 * right method with its bundle.
 */
package com.amazon.identity.auth.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Bundle;

import com.amazon.identity.auth.device.api.Callback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MAPAccountManagerListenerAdapterTest {

    @Test
    public void wrapsACallbackOnceAndRoutesSuccessAndErrors() {
        final List<String> calls = new ArrayList<>();
        Callback callback = new Callback() {
            @Override
            public void onSuccess(Bundle result) {
                calls.add("success " + result.getString("k"));
            }

            @Override
            public void onError(Bundle result) {
                calls.add("error " + result.getString("k"));
            }
        };
        MAPAccountManagerListenerAdapter adapter = MAPAccountManagerListenerAdapter.wrap(callback);
        assertSame(adapter, MAPAccountManagerListenerAdapter.wrap(adapter));

        MAPAccountManagerListener listener = adapter;
        listener.onComplete(bundle("done"));
        listener.onAuthError(bundle("auth"));
        listener.onForceUpdate(bundle("update"));
        adapter.onSuccess(bundle("ok"));
        adapter.onError(bundle("bad"));

        assertEquals(List.of("success done", "error auth", "error update", "success ok", "error bad"),
                calls);
    }

    /**
     * Builds a one-entry bundle under "k", the key the test callback reads back into its record.
     */
    private static Bundle bundle(String value) {
        Bundle bundle = new Bundle();
        bundle.putString("k", value);
        return bundle;
    }
}
