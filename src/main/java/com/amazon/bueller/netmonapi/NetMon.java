package com.amazon.bueller.netmonapi;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * Network Monitor
 *  Clients can register for this if they want to receive intent in congrats with intent.amazon.tv.networkmonitor.CONNECTIVITY_LOST
 *  This notification is sent by network monitor with intent.amazon.tv.networkmonitor.CONNECTIVITY_LOST
 *   -Intent.amazon.tv.networkmonitor.EXTRA_FORCE_UI with a boolean true or false
 *    * false: To let networkmonitor decide if notifications shall happen or not depending on the decision making process by network Monitor
 *    * true: To allow applications force display of disconnectivity error
 *   -Intent.amazon.tv.networkmonitor.EXTRA_CHECK_IMMEDIATE with a boolean true before attempting to check connectivity
 *      * false: To allow networkmonitor decide on when to check for network connectivity
 *      * true: To force networkmonitor to immediately check for network connectivity and broadcast result
 *   -clients can register for connectivity restored notification with intent.amazon.tv.networkmonitor.INTERNET_UP
 *  Clients can broadcast with intent.amazon.tv.networkmonitor.CONNECTIVITY_CHECK
 * Broadcast Intent from network monitor is sent to clients in global scope so that there is no need for clients
 * to register notifications in intent.amazon.tv.networkmonitor.INTERNET_UP or intent.amazon.tv.networkmonitor.INTERNET_DOWN
 * If clients need to receive intent locally, they shall register in intent.amazon.tv.networkmonitor.INTERNET_UP or intent.amazon.tv.networkmonitor.INTERNET_DOWN
 */
public class NetMon {

    // Broadcast Intent Action: Application can register for network connectivity restored notification with this action
    public static final String ACTION_INTERNET_UP = "com.amazon.tv.networkmonitor.INTERNET_UP";

    // Broadcast Intent Action: Application can register for network connectivity lost notification with this action
    public static final String ACTION_INTERNET_DOWN = "com.amazon.tv.networkmonitor.INTERNET_DOWN";
    /**
     * Shares its string with ACTION_INTERNET_UP but is used as a system settings key; it holds 1
     * for connected, 0 for disconnected, and -1 or absent for unknown.
     */
    private static final String PREF_INTERNET_UP = "com.amazon.tv.networkmonitor.INTERNET_UP";

    /**
     * START WARNING: The following extras are used by the Network Monitor
     * application. These values should not be changed or Network Monitor will
     * not work.
     * With exception of {@link ACTION_INTERNET_UP} and {@link ACTION_INTERNET_DOWN}
     * exposed above, any other action that is exposed has to be locally defined
     * internal to the client application trying to call network monitor
     */
    private static final String ACTION_CONNECTIVITY_CHECK = "com.amazon.tv.networkmonitor.CONNECTIVITY_CHECK";
    /**
     * Sent for NORMAL, SHOW_ALWAYS and CHECK_IMMEDIATE; only SUPPRESS goes through
     * ACTION_CONNECTIVITY_CHECK instead.
     */
    private static final String ACTION_CONNECTIVITY_LOST = "com.amazon.tv.networkmonitor.CONNECTIVITY_LOST";
    /**
     * These three keys are bare, unlike the namespaced extras below, so the receiving side has to
     * read them under exactly these names.
     */
    private static final String EXTRA_ON_SUCCESS = "ON_SUCCESS";
    private static final String EXTRA_ON_FAILURE = "ON_FAILURE";
    private static final String EXTRA_FAILURE_TIMEOUT = "FAIL_TIMEOUT";
    // Intent Extra containing package name of the application that called network monitor
    private static final String EXTRA_SENDER_PKG_NAME = "com.amazon.tv.networkmonitor.SENDER_PKG_NAME";
    /**
     * Only NORMAL and SHOW_ALWAYS set this extra; CHECK_IMMEDIATE leaves it unset.
     */
    private static final String EXTRA_FORCE_UI = "com.amazon.tv.networkmonitor.FORCE_UI";
    private static final String EXTRA_CHECK_IMMEDIATE = "com.amazon.tv.networkmonitor.CHECK_IMMEDIATE";

    /**
     * Check Connectivity.  This needs to be called to check the connectivity status of the TV. When connectivity changes
     * Network Monitor sends out ACTION_INTENT_UP/ACTION_INTENT_DOWN
     *
     * In general there is no need to check current connectivity, Network Monitor sends out ACTION_INTENT_UP/ACTION_INTENT_DOWN
     * whenever connectivity status of TV changes. This API shall only called when an error action is initiated by user
     * on application UI to display internet connectivity error such as content availability check
     *
     * Network monitor decides if UI needs to be shown immediately based on nagBehavior
     *
     * @param ctx Context
     * @param nagBehavior SHOW_ALWAYS: Network Monitor is forced to display internet connectivity errors
     *                      <br>
     *                    SUPPRESS: Network Monitor will check the network state is disconnected,
     *                    it will send out Intent.amazon.tv.networkmonitor.CONNECTIVITY_LOST
     *                      <br>
     *                    CHECK_IMMEDIATE: Client request network monitor forces a check or network connectivity and
     *                    sends out notification as soon as connectivity is known.
     *                      <br>
     */
    public static void checkConnectivity(Context ctx, NagBehavior nagBehavior)
    {
        // No default branch: a NagBehavior not listed below sends nothing, and a null nagBehavior
        // throws NullPointerException at the switch.
        Intent i;
        switch(nagBehavior) {
            case NORMAL:
                i = new Intent(ACTION_CONNECTIVITY_LOST);
                i.putExtra(EXTRA_SENDER_PKG_NAME, ctx.getPackageName());
                i.putExtra(EXTRA_FORCE_UI, false);
                ctx.sendBroadcast(i);
                break;
            case SHOW_ALWAYS:
                i = new Intent(ACTION_CONNECTIVITY_LOST);
                i.putExtra(EXTRA_SENDER_PKG_NAME, ctx.getPackageName());
                i.putExtra(EXTRA_FORCE_UI, true);
                ctx.sendBroadcast(i);
                break;
            // No result intents and no timeout, so the caller learns the outcome only through
            // ACTION_INTERNET_UP or ACTION_INTERNET_DOWN receivers.
            case SUPPRESS:
                // request a connectivity check without any result intents
                getCurrentConnectivity(ctx, null, null, -1);
                break;
            case CHECK_IMMEDIATE:
                // Clears the shared state to -1 before asking for the check, so
                // getLastKnownConnectionState reports UNKNOWN until a fresh value is written
                // instead of returning the stale one.
                Settings.System.putInt(ctx.getContentResolver(), PREF_INTERNET_UP, -1);
                i = new Intent(ACTION_CONNECTIVITY_LOST);
                i.putExtra(EXTRA_SENDER_PKG_NAME, ctx.getPackageName());
                i.putExtra(EXTRA_CHECK_IMMEDIATE, true);
                // Last case, so the missing break does not fall through to anything.
                ctx.sendBroadcast(i);
        }
    }

    /**
     * Get the current network connection status.
     *
     * NOTE: Call me very rarely! You should implement BroadcastReceiver and receive the
     * ACTION_INTERNET_UP and ACTION_INTERNET_DOWN broadcasts.
     *
     * Retrieves the current connection state of the network.  Normally, Network Monitor will require a few seconds to
     * determine the state of the device. But if caller calls it after network monitor has already determined the state
     * then it will be returned immediately.
     *
     * UseCase: how does a user verify if they are connected
     * In Application UI space the user presses a button to verify Movie availability
     *     * if(lastKNownConnectionState == UNKNOWN) {
     *              getCurrentConnectivity([not null]ret_intent_UP, [not null]ret_intent_DOWN);
     *     * }
     *
     * @param ctx Context
     * @param onInternetUp Intent to send when Internet UP,
     *                     <b>set to null if you have a receiver for {@link ACTION_INTERNET_UP}</b>
     * @param onInternetDown Intent to send when Internet DOWN,
     *                       <b>set to null if you have a receiver for {@link ACTION_INTERNET_DOWN}</b>
     * @param maxPingWaitMillis The max time in milliseconds to wait before sending out the onInternetDown intent.
     *                          Network monitor will always send the onInternetUp as soon as it knows the Internet is UP.
     *                          Network monitor will wait for at most maxPingWaitMillis for Internet UP in case of slow or lossy
     *                          network. At the end of maxPingWaitMillis, if still unknown status, then the network
     *                          monitor will send out the onInternetDown intent
     */
    public static void getCurrentConnectivity(Context ctx, PendingIntent onInternetUp, PendingIntent onInternetDown, long maxPingWaitMillis)
    {
        // Either PendingIntent may be null; putExtra then stores a null value under the key.
        Intent i = new Intent(ACTION_CONNECTIVITY_CHECK);
        i.putExtra(EXTRA_SENDER_PKG_NAME, ctx.getPackageName());
        i.putExtra(EXTRA_ON_SUCCESS, onInternetUp);
        i.putExtra(EXTRA_ON_FAILURE, onInternetDown);
        // Zero or negative leaves the timeout extra out, so the monitor picks its own wait;
        // SUPPRESS passes -1 for that reason.
        if(maxPingWaitMillis > 0)  {
            i.putExtra(EXTRA_FAILURE_TIMEOUT, maxPingWaitMillis);
        }
        ctx.sendBroadcast(i);
    }

    /**
     * Defines possible connection states
     */
    public enum ConnectionState {
        /**
         * Unable to determine connected state
         */
        UNKNOWN,
        /**
         * Disconnected from outside world
         */
        DISCONNECTED,
        /**
         * Connected to outside world
         */
        CONNECTED
    }

    /**
     * Types of 'nag' behaviors
     */
    public enum NagBehavior {
        /**
         * Request network monitor to notify for error in disconnectivity as it deems fit
         */
        NORMAL,

        /**
         * Request network monitor to notify for error in disconnectivity always
         */
        SHOW_ALWAYS,

        /**
         * Request network monitor to not notify for error in disconnectivity
         */
        SUPPRESS,

        /**
         * Request network monitor to forcefully check for network connectivity and notify result
         */
        CHECK_IMMEDIATE
    }

    /**
     * Get the last known TV-wide connection state
     * @param ctx Context
     * @return {@link ConnectionState}
     */
    public static ConnectionState getLastKnownConnectionState(Context ctx) {
        // A missing setting counts as -1, so a device that has never been checked reads as UNKNOWN
        // rather than throwing.
        int val = Settings.System.getInt(ctx.getContentResolver(), PREF_INTERNET_UP, -1);
        if(val == 0) {
            return ConnectionState.DISCONNECTED;
        }
        else if (val == 1) {
            return ConnectionState.CONNECTED;
        }
        else {
            // Every value other than 0 or 1, including the -1 written by CHECK_IMMEDIATE, maps to
            // UNKNOWN.
            return ConnectionState.UNKNOWN;
        }
    }
}
