/*
 * Chooses one process-wide settings cache when the class is first loaded: a DCP-backed cache if
 * the DCP SettingsCache class can be found, otherwise a fake whose methods do nothing. Every
 * caller of getInstance gets that same object. The DCP variant passes context setting, the
 * initial-sync wait and listener registration on to DCP, adapting each listener to DCP's own
 * interface.
 */
package com.amazon.identity.platform.setting;

import android.content.Context;

import com.amazon.dcp.settings.SettingsCache;
import com.amazon.identity.platform.util.PlatformUtils;

/**
 * Wrapper for {@link com.amazon.dcp.settings.SettingsCache}
 */

public abstract class PlatformSettingsCache {

    private static final String DCP_SETTINGS_CACHE = "com.amazon.dcp.settings.SettingsCache";
    /**
     * Built once during class initialization, so the class-availability check runs a single time
     * and all callers share the result.
     */
    private static final PlatformSettingsCache SETTINGS_CACHE_INSTANCE = initialize();

    public static PlatformSettingsCache getInstance() {
        return SETTINGS_CACHE_INSTANCE;
    }

    private static PlatformSettingsCache initialize() {
        return PlatformUtils.isClassAvailable(DCP_SETTINGS_CACHE) ? new DCPSettingsCache() : new FakeSettingsCache();
    }

    /**
     * @see com.amazon.dcp.settings.SettingsCache#addListener(com.amazon.dcp.settings.SettingsCache
     * .IListener)
     */
    public abstract void addListener(PlatformSettingsCache.IListener listener);

    /**
     * Listener to receive broadcasts from the cache.
     */
    public interface IListener {
        /**
         * Broadcast method
         */
        void onCacheUpdated();
    }

    public abstract void setContext(final Context context);

    public abstract void waitForInitialSync();

    public static final class FakeSettingsCache extends PlatformSettingsCache {

        private FakeSettingsCache() {

        }

        @Override
        public void addListener(IListener listener) {
            /* Empty */
        }

        @Override
        public void setContext(final Context context) {
            /* Empty */
        }

        @Override
        public void waitForInitialSync() {
            /* Empty */
        }
    }

    public static final class DCPSettingsCache extends PlatformSettingsCache {

        private final SettingsCache mSettingsCache;

        private DCPSettingsCache() {
            // The DCP cache instance is fetched once, when the wrapper is built, and reused for
            // every listener registration.
            mSettingsCache = SettingsCache.getInstance();
        }

        /**
         * @see com.amazon.dcp.settings.SettingsCache#addListener(com.amazon.dcp.settings.SettingsCache.IListener)
         */
        @Override
        public void addListener(final IListener listener) {
            // Each call creates a new adapter, so passing the same listener twice hands DCP two
            // distinct objects; a null listener is not rejected here and would only fail when the
            // callback fires.
            mSettingsCache.addListener(new SettingsCache.IListener() {
                @Override
                public void onCacheUpdated() {
                    listener.onCacheUpdated();
                }
            });
        }

        @Override
        public void setContext(final Context context) {
            // This is a static call on the DCP class rather than on mSettingsCache.
            SettingsCache.setContext(context);
        }

        @Override
        public void waitForInitialSync() {
            SettingsCache.waitForInitialSync();
        }
    }

}
