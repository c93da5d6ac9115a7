/*
 * Gathers string key constants in one holder that cannot be instantiated. Some values share a long
 * dotted prefix and others are short bare names; all are plain strings for other code to use as
 * lookup keys.
 */
package com.amazon.identity.auth.accounts;

public final class InternalAccountKeys {
    public static final String KEY_SESSION_USER = "com.amazon.dcp.sso.property.sessionuser";
    public static final String KEY_ACCOUNT_PACKAGES = "com.amazon.dcp.sso.property.account.extratokens.account_packages";
    public static final String KEY_ACCOUNT_PROFILES = "com.amazon.dcp.sso.property.account.extratokens.account_profiles";
    public static final String KEY_CALLING_PACKAGE = "calling_package";
    public static final String KEY_CALLING_PROFILE = "calling_profile";
    public static final String KEY_CALLBACK = "callback";
    public static final String KEY_CUSTOM_KEYS = "com.amazon.dcp.sso.property.account.extratokens.custom_keys";
    public static final String KEY_PRIMARY_ACCOUNT_TYPE = "primary_account_type";
    public static final String KEY_OVERRIDE_DSN = "override_dsn";

    /**
     * The private, empty constructor keeps the class from being instantiated, so only the static
     * constants are used.
     */
    private InternalAccountKeys() {
    }
}
