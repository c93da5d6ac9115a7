package com.amazon.identity.platform.setting;

import com.amazon.dcp.settings.SettingBoolean;
import com.amazon.identity.auth.device.utils.MAPLog;
import com.amazon.identity.platform.util.PlatformUtils;

/**
 * This is a class that encapsulates DCP functionality for retrieval of boolean settings.
 * Please see DCP SettingBoolean for reference/javadoc
 */

public abstract class PlatformSettingBoolean {
    /**
     * Whether the DCP SettingBoolean class is available
     */
    private static final boolean DCP_SETTINGS_AVAILABLE = PlatformUtils.isClassAvailable("com.amazon.dcp.settings.SettingBoolean");

    /**
     * Factory method for {@link PlatformSettingBoolean}
     */
    public static PlatformSettingBoolean getInstance(final String key, final boolean defaultValue) {
        // The class check runs once when the class loads, so every instance in the process is of
        // the same kind.
        return DCP_SETTINGS_AVAILABLE ? new DCPSettingBoolean(key, defaultValue)
                : new FakeSettingBoolean(key, defaultValue);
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
    public abstract boolean getValue();


    /**
     * This is a class that encapsulates DCP setting for a boolean.
     */
    public static final class DCPSettingBoolean extends PlatformSettingBoolean {

        private static final String TAG = DCPSettingBoolean.class.getName();

        private final SettingBoolean mSettingBoolean;
        private final boolean mDefaultValue;

        private DCPSettingBoolean(final String key, final boolean defaultValue) {
            // The default is passed to DCP too, so DCP can return it when the key has no value.
            mSettingBoolean =  new SettingBoolean(key, defaultValue);
            mDefaultValue = defaultValue;
        }


        /**
         * {@inheritDoc}
         */
        @Override
        public String getKey() {
            return mSettingBoolean.getKey();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean getValue() {
            // Starts from the default so that a failing DCP call still yields a usable value.
            boolean value = mDefaultValue;
            try {
                // Any exception here, not only a missing class, is logged and the default is
                // returned, so this method never throws.
                value = mSettingBoolean.getValue();
            } catch (final Exception e) {
                // Fall back to the default value if DCP fails.
                MAPLog.e(TAG, "DCP Settings throws exceptions. Returning default value.", e);
            }
            return value;
        }
    }


    /**
     * This is a class that encapsulates a fake SettingBoolean that always return the default value.
     */
    public static final class FakeSettingBoolean extends PlatformSettingBoolean {

        private final String mKey;
        private final boolean mValue;

        private FakeSettingBoolean(final String key, final boolean defaultValue) {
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
        public boolean getValue() {
            return mValue;
        }
    }
}
