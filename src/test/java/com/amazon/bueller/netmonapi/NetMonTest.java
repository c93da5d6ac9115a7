/*
 * Drives NetMon's connectivity requests against a NetworkMonitor receiver registered on the
 * application and inspects the broadcasts Robolectric records. checkConnectivity sends either a
 * lost-connectivity broadcast or a plain check, depending on the nag behavior.
 * getCurrentConnectivity sends a check carrying success and failure PendingIntents and a timeout,
 * and NetMon's last known state follows whichever answer fires. The main looper must be idled
 * after each request so the receiver runs, and advanced by the wait before a failure can be seen.
 */
package com.amazon.bueller.netmonapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.amazon.tv.networkmonitor.NetworkMonitor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NetMonTest {

    /**
     * Actions of the success and failure intents, used to find the answers among the recorded
     * broadcasts.
     */
    private static final String UP = "test.INTERNET_UP";
    private static final String DOWN = "test.INTERNET_DOWN";

    private Application mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // the host's part: the device's network monitor listens for the checks
        mContext.registerReceiver(new NetworkMonitor(),
                new IntentFilter(NetworkMonitor.ACTION_CONNECTIVITY_CHECK));
    }

    /**
     * Returns the broadcast sent most recently; this fails with an index error if nothing has been
     * sent yet.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(mContext).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /**
     * True if any broadcast recorded so far has the action, not only the last one.
     */
    private boolean sent(String action) {
        for (Intent intent : shadowOf(mContext).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The two PendingIntents share request code 0 but differ by action, so the platform keeps them
     * distinct; the looper is idled once so the monitor handles the check.
     */
    private void check(long waitMillis) {
        NetMon.getCurrentConnectivity(mContext,
                PendingIntent.getBroadcast(mContext, 0, new Intent(UP), 0),
                PendingIntent.getBroadcast(mContext, 0, new Intent(DOWN), 0), waitMillis);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void checkConnectivitySendsTheCheckWithItsExtras() {
        NetMon.checkConnectivity(mContext, NetMon.NagBehavior.SHOW_ALWAYS);
        // SHOW_ALWAYS sends the lost-connectivity action with the sender's package name and
        // FORCE_UI set to true.
        Intent lost = lastBroadcast();
        assertEquals("com.amazon.tv.networkmonitor.CONNECTIVITY_LOST", lost.getAction());
        assertEquals(mContext.getPackageName(),
                lost.getStringExtra("com.amazon.tv.networkmonitor.SENDER_PKG_NAME"));
        assertTrue(lost.getBooleanExtra("com.amazon.tv.networkmonitor.FORCE_UI", false));

        // CHECK_IMMEDIATE sets its own flag, and none of these sends changes the last known state,
        // which is still UNKNOWN.
        NetMon.checkConnectivity(mContext, NetMon.NagBehavior.CHECK_IMMEDIATE);
        assertTrue(lastBroadcast().getBooleanExtra(
                "com.amazon.tv.networkmonitor.CHECK_IMMEDIATE", false));
        assertEquals(NetMon.ConnectionState.UNKNOWN, NetMon.getLastKnownConnectionState(mContext));

        // SUPPRESS sends a plain check with no success intent and no timeout extra.
        NetMon.checkConnectivity(mContext, NetMon.NagBehavior.SUPPRESS);
        Intent check = lastBroadcast();
        assertEquals(NetworkMonitor.ACTION_CONNECTIVITY_CHECK, check.getAction());
        assertNull(check.getParcelableExtra("ON_SUCCESS"));
        assertFalse(check.hasExtra("FAIL_TIMEOUT"));
    }

    @Test
    public void currentConnectivityAnswersUpAtOnceAndDownAfterTheWait() {
        assertEquals(NetMon.ConnectionState.UNKNOWN, NetMon.getLastKnownConnectionState(mContext));
        // With Robolectric's default active network the check succeeds at once: UP is sent, the
        // first broadcast carries the 3000 ms FAIL_TIMEOUT, and the stored state becomes
        // CONNECTED.
        check(3000);
        assertTrue(sent(UP));
        assertEquals(3000, shadowOf(mContext).getBroadcastIntents().get(0)
                .getLongExtra("FAIL_TIMEOUT", 0));
        assertEquals(NetMon.ConnectionState.CONNECTED,
                NetMon.getLastKnownConnectionState(mContext));

        ConnectivityManager connectivity =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the next check fail, but DOWN is sent only after the
        // looper's clock moves past the 3000 ms wait; only then does the state become
        // DISCONNECTED.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        check(3000);
        assertFalse(sent(DOWN));
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        assertTrue(sent(DOWN));
        assertEquals(NetMon.ConnectionState.DISCONNECTED,
                NetMon.getLastKnownConnectionState(mContext));
    }
}
