package com.amazon.identity.platform.setting;

import android.text.TextUtils;

import com.amazon.dcp.settings.SettingString;
import com.amazon.dcp.settings.SettingsNamespace;
import com.amazon.identity.auth.device.utils.MAPLog;
import com.amazon.identity.platform.util.PlatformUtils;

/**
 * This is a class that encapsulates DCP functionality for retrieval of string settings.
 * Please see DCP SettingString for reference/javadoc
 */
public abstract class PlatformSettingString {
    /**
     * Whether the DCP SettingString class is available
     */
    private static final boolean DCP_SETTINGS_AVAILABLE = PlatformUtils.isClassAvailable("com.amazon.dcp.settings.SettingString");

    /**
     * Factory method for {@link PlatformSettingString}
     */
    public static PlatformSettingString getInstance(final String key, final String defaultValue) {
        return getInstance(null, key, defaultValue);
    }

    public static PlatformSettingString getInstance(final PlatformSettingsNamespace namespace,
                                                    final String key, final String defaultValue) {
        // A null namespace uses the DCP constructor without a namespace, while Default maps to
        // SettingsNamespace.Default, so the two paths may differ. The fake ignores the namespace
        // entirely.
        return DCP_SETTINGS_AVAILABLE ? (namespace == null ? new DCPSettingString(key, defaultValue) :
                new DCPSettingString(namespace, key, defaultValue))
                : new FakeSettingString(key, defaultValue);
    }

    /**
     * Identifier for the settings namespace to retrieve from. This is a more type-safe
     * and encapsulated equivalent to DCP's {@link SettingsNamespace}
     */
    public enum PlatformSettingsNamespace {
        DeviceGlobal,
        AppLocal,
        Default,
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
    public abstract String getValue();

    /**
     * This is a class that encapsulates DCP setting for a string.
     */
    public static final class DCPSettingString extends PlatformSettingString {

        private static final String TAG = DCPSettingString.class.getName();

        private final String mDefaultValue;
        private final SettingString mSettingString;
        private final String mKey;

        private DCPSettingString(final String key, final String defaultValue) {
            mSettingString =  new SettingString(key, defaultValue);
            mDefaultValue = defaultValue;
            mKey = key;
        }

        private DCPSettingString(final PlatformSettingsNamespace namespace,
                                 final String key, final String defaultValue) {
            mSettingString =  new SettingString(getSettingsNamespace(namespace), key, defaultValue);
            mDefaultValue = defaultValue;
            mKey = key;
        }


        /**
         * {@inheritDoc}
         */
        @Override
        public String getKey() {
            // The key is read back from DCP; mKey keeps the given key only for the log message
            // above.
            return mSettingString.getKey();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getValue() {
            // Starts from the default so that a failing DCP call still yields a usable value.
            String value = mDefaultValue;
            try {
                value = mSettingString.getValue();
                // A null or empty result is only logged and is still returned; it is not replaced
                // by the default.
                if (TextUtils.isEmpty(value)) {
                    MAPLog.d(TAG, "DCP returned null or empty string for key: " + mKey);
                }
            } catch (final Exception e) {
                // Fall back to the default value if DCP fails.
                MAPLog.e(TAG, "DCP Settings throws exceptions. Returning default value.", e);
            }
            return value;
        }

        /**
         * Any value other than DeviceGlobal or AppLocal, including null and Default, maps to
         * SettingsNamespace.Default.
         */
        public static SettingsNamespace getSettingsNamespace (final PlatformSettingsNamespace namespace) {
            return namespace == PlatformSettingsNamespace.DeviceGlobal ? SettingsNamespace.DeviceGlobal :
                    namespace == PlatformSettingsNamespace.AppLocal ? SettingsNamespace.AppLocal :
                    SettingsNamespace.Default;
        }
    }


    /**
     * This is a class that encapsulates a fake SettingString that always return the default value.
     */
    public static final class FakeSettingString extends PlatformSettingString {

        private final String mKey;
        private final String mValue;

        private FakeSettingString(final String key, final String defaultValue) {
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
        public String getValue() {
            return mValue;
        }
    }
}
