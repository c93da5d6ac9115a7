package com.amazon.bueller.metrics;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.bueller.LauncherLibrarySettings;
import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.MetricsFactory;

/**
 * An instance of this class needs to be used to retrieve the current SessionId within this app so
 * that only the metrics framework will own the backing of the session ID value, and related
 * dependencies can be folded into this class.
 */
public class SessionIdManager {
    private static final String TAG = SessionIdManager.class.getSimpleName();
    private static final boolean DEBUG=false;

    private enum State {
        /**
         * Indicates that session id state has not been initiated
         */
        UNLOADED,
        /**
         * Indicates that session id state has been loaded from the locally managed store of metrics sessionId
         */
        LOCAL,
        /**
         * Indicates that sessionid state has been loaded from metrics and has been confirmed to be a initialized state of the client
         */
        CONFIRMED,
    }

    private static SessionIdManager sInstance;

    private final MetricsFactory mMetricsFactory;
    private State mCurrentState;

    private String mSessionId;

    private final long mInitTime;

    private SessionIdManager(Context context) {
        mMetricsFactory = AndroidMetricsFactoryImpl.getInstance(context);
        mCurrentState = State.UNLOADED;
        // Recorded once at construction and not read by the code here.
        mInitTime = System.currentTimeMillis();
    }

    public static SessionIdManager getInstance() {
        if (sInstance == null) {
            throw new IllegalArgumentException("Cannot access SessionIdManager before initialization");
        }
        return sInstance;
    }

    public static void initialize(Context appContext) {
        sInstance = new SessionIdManager(appContext);
    }

    /**
     * Only CONFIRMED is final. From UNLOADED or LOCAL, every call asks metrics again, so a locally
     * stored id is replaced once metrics provides one. The result is null if neither source has an
     * id.
     */
    public String getSessionId() {
        switch (mCurrentState) {
            case CONFIRMED:
                return mSessionId;
            default: {
                loadSessionId();
                return mSessionId;
            }
        }
    }

    /**
     * This method is responsible for attempting to load the session id from metrics first
     * If it exists, it is stored locally as the new value as long as it is different than what we have stored
     * If metrics does not contain the value, then we attempt to load from the locally stored value
     */
    private void loadSessionId() {
        String metricsSessionId = getSessionIdFromMetrics();

        if (metricsSessionId != null) {
            // metrics SessionID exists; now store locally
            mSessionId = metricsSessionId;

            String localSessionId = LauncherLibrarySettings.getInstance().getMetricsSessionId();
            // A first store with no local id is silent; only a change from an existing stored id
            // is logged as unexpected.
            if (!metricsSessionId.equals(localSessionId)) {
                // the new session id is different than the locally stored session id so we update it here
                if (localSessionId != null) {
                    Log.wtf(TAG, "Unexpected change in Metrics SessionId");
                }
                LauncherLibrarySettings.getInstance().setMetricsSessionId(metricsSessionId);
            }
            mCurrentState = State.CONFIRMED;
        }

        // The stored id is used only while nothing has been loaded; once LOCAL, later calls keep
        // the in-memory id until metrics confirms one.
        if (mCurrentState == State.UNLOADED) {
            // mSessionId hasn't been initialized due to lack of it being available at the time it was requested
            String prevMetricsSessionId = LauncherLibrarySettings.getInstance().getMetricsSessionId();
            if (prevMetricsSessionId != null) {
                mSessionId = prevMetricsSessionId;
                mCurrentState = State.LOCAL;
            }
        }

    }

    private String getSessionIdFromMetrics() {
        String result = mMetricsFactory.getSessionID();
        // An empty id from metrics is treated as absent, so it never overwrites the stored value.
        if (TextUtils.isEmpty(result)) {
            result = null;
        }
        return result;
    }
}
