package com.amazon.identity.platform.setting;

import com.amazon.dcp.settings.SettingLong;
import com.amazon.identity.auth.device.utils.MAPLog;
import com.amazon.identity.platform.util.PlatformUtils;

/**
 * This is a class that encapsulates DCP functionality for retrieval of long settings.
 * Please see DCP SettingLong for reference/javadoc.
 */
public abstract class PlatformSettingLong {
    /**
     * Whether the DCP SettingLong class is available
     */
    private static final boolean DCP_SETTINGS_AVAILABLE = PlatformUtils.isClassAvailable("com.amazon.dcp.settings.SettingLong");


    /**
     * Factory method for {@link PlatformSettingLong}
     */
    public static PlatformSettingLong getInstance(final String key, final long defaultValue) {
        // The class check runs once when the class loads, so every instance in the process is of
        // the same kind.
        return DCP_SETTINGS_AVAILABLE ? new DCPSettingLong(key, defaultValue)
                : new FakeSettingLong(key, defaultValue);
    }


    /**
     * Get the key of the setting.
     * @return The key of the setting.
     */
    public abstract String getKey();

    /**
     * Get the value of the setting from DCP.
     * @return The value of the setting from DCP or default value of the setting.
     */
    public abstract long getValue();


    /**
     * This is a class that encapsulates DCP setting for a long.
     */
    public static final class DCPSettingLong extends PlatformSettingLong {

        private static final String TAG = DCPSettingLong.class.getName();

        private final long mDefaultValue;
        private final SettingLong mSettingLong;

        private DCPSettingLong(final String key, final long defaultValue) {
            mSettingLong =  new SettingLong(key, defaultValue);
            mDefaultValue = defaultValue;
        }


        /**
         * {@inheritDoc}
         */
        @Override
        public String getKey() {
            return mSettingLong.getKey();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long getValue() {
            // Starts from the default so that a failing DCP call still yields a usable value.
            long value = mDefaultValue;
            try {
                // Any exception here is logged and the default is returned, so this method never
                // throws.
                value = mSettingLong.getValue();
            } catch (final Exception e) {
                // Fall back to the default value if DCP fails.
                MAPLog.e(TAG, "DCP Settings throws exceptions. Returning default value.", e);
            }
            return value;
        }
    }


    /**
     * This is a class that encapsulates a fake SettingLong that always return the default value.
     */
    public static final class FakeSettingLong extends PlatformSettingLong {

        private final String mKey;
        private final long mValue;

        /**
         * The primitive argument from getInstance is boxed here and unboxed on the next
         * assignment, so the stored value is the same.
         */
        private FakeSettingLong(final String key, final Long defaultValue) {
            mKey = key;
            mValue = defaultValue;
        }


        /**
         * {@inheritDoc}
         */
        @Override
        public String getKey() {
            // The key is returned exactly as given, including null; no lookup ever happens.
            return mKey;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long getValue() {
            return mValue;
        }
    }
}
