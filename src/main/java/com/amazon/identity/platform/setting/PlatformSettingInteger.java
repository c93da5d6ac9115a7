package com.amazon.identity.platform.setting;

import com.amazon.dcp.settings.SettingInteger;
import com.amazon.identity.auth.device.utils.MAPLog;
import com.amazon.identity.platform.util.PlatformUtils;

/**
 * This is a class that encapsulates DCP functionality for retrieval of integer settings.
 * Please see DCP SettingInteger for reference/javadoc
 */
public abstract class PlatformSettingInteger {

    /**
     * Whether the DCP SettingInteger class is available
     */
    private static final boolean DCP_SETTINGS_AVAILABLE = PlatformUtils.isClassAvailable("com.amazon.dcp.settings.SettingInteger");

    /**
     * Factory method for {@link PlatformSettingInteger}
     */
    public static PlatformSettingInteger getInstance(final String key, final int defaultValue) {
        // The class check runs once when the class loads, so every instance in the process is of
        // the same kind.
        return DCP_SETTINGS_AVAILABLE ? new DCPSettingInteger(key, defaultValue)
                : new FakeSettingInteger(key, defaultValue);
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
    public abstract int getValue();


    /**
     * This is a class that encapsulates DCP setting for an integer.
     */
    public static final class DCPSettingInteger extends PlatformSettingInteger {

        private static final String TAG = DCPSettingInteger.class.getName();

        private final int mDefaultValue;
        private final SettingInteger mSettingInteger;

        private DCPSettingInteger(final String key, final int defaultValue) {
            // The default is passed to DCP too, so DCP can return it when the key has no value.
            mSettingInteger =  new SettingInteger(key, defaultValue);
            mDefaultValue = defaultValue;
        }


        /**
         * {@inheritDoc}
         */
        @Override
        public String getKey() {
            return mSettingInteger.getKey();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getValue() {
            // Starts from the default so that a failing DCP call still yields a usable value.
            int value = mDefaultValue;
            try {
                // Any exception here is logged and the default is returned, so this method never
                // throws.
                value = mSettingInteger.getValue();
            } catch (final Exception e) {
                // Fall back to the default value if DCP fails.
                MAPLog.e(TAG, "DCP Settings throws exceptions. Returning default value.", e);
            }
            return value;
        }
    }


    /**
     * This is a class that encapsulates a fake SettingInteger that always return the default value.
     */
    public static final class FakeSettingInteger extends PlatformSettingInteger {

        private final String mKey;
        private final int mValue;

        private FakeSettingInteger(final String key, final int defaultValue) {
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
        public int getValue() {
            return mValue;
        }
    }
}
