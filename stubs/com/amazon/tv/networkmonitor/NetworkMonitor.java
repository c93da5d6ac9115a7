/*
 * Stand-in for the device's network monitor service, which answers the connectivity checks that
 * com.amazon.bueller.netmonapi.NetMon broadcasts and which these machines lack. It takes the state
 * from ConnectivityManager, records it in the system setting NetMon reads, and answers through the
 * pending intents the client hands it (else with a global INTERNET_UP or INTERNET_DOWN broadcast).
 * The host registers it for ACTION_CONNECTIVITY_CHECK.
 */
package com.amazon.tv.networkmonitor;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

public class NetworkMonitor extends BroadcastReceiver {

    private static final String TAG = NetworkMonitor.class.getSimpleName();

    public static final String ACTION_CONNECTIVITY_CHECK =
            "com.amazon.tv.networkmonitor.CONNECTIVITY_CHECK";
    private static final String ACTION_INTERNET_UP = "com.amazon.tv.networkmonitor.INTERNET_UP";
    private static final String ACTION_INTERNET_DOWN = "com.amazon.tv.networkmonitor.INTERNET_DOWN";
    /** System setting holding the last state: 1 connected, 0 disconnected. */
    private static final String PREF_INTERNET_UP = "com.amazon.tv.networkmonitor.INTERNET_UP";
    private static final String EXTRA_ON_SUCCESS = "ON_SUCCESS";
    private static final String EXTRA_ON_FAILURE = "ON_FAILURE";
    private static final String EXTRA_FAILURE_TIMEOUT = "FAIL_TIMEOUT";
    /** Wait for the network to come up when the client gives no timeout. */
    private static final long DEFAULT_WAIT_MILLIS = 5000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Answers up at once when connected; otherwise looks again after the client's wait and
     * answers with the state then.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        final PendingIntent onUp = intent.getParcelableExtra(EXTRA_ON_SUCCESS);
        final PendingIntent onDown = intent.getParcelableExtra(EXTRA_ON_FAILURE);
        if (isConnected(context)) {
            answer(context, true, onUp, onDown);
        } else {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    answer(context, isConnected(context), onUp, onDown);
                }
            }, intent.getLongExtra(EXTRA_FAILURE_TIMEOUT, DEFAULT_WAIT_MILLIS));
        }
    }

    private static boolean isConnected(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static void answer(Context context, boolean up, PendingIntent onUp,
            PendingIntent onDown) {
        Settings.System.putInt(context.getContentResolver(), PREF_INTERNET_UP, up ? 1 : 0);
        PendingIntent reply = up ? onUp : onDown;
        try {
            if (reply != null) {
                reply.send();
            } else {
                context.sendBroadcast(new Intent(up ? ACTION_INTERNET_UP : ACTION_INTERNET_DOWN));
            }
        } catch (PendingIntent.CanceledException e) {
            Log.w(TAG, "answer: the client cancelled its pending intent", e);
        }
    }
}
