/*
 * Stand-in for the device maker's sign-in SDK (com.amazon.identity.auth.device.api), which these
 * machines lack.
 */
package com.amazon.identity.auth.device.api;

import android.content.Context;

/**
 * Makes the authentication methods of one account.
 */
public class AuthenticationMethodFactory {
    private final String mAccount;

    /**
     * @param account the account, or null on a device with no account
     */
    public AuthenticationMethodFactory(Context context, String account) {
        mAccount = account;
    }

    public AuthenticationMethod newAuthenticationMethod(AuthenticationType type) {
        return new AuthenticationMethod(mAccount, type);
    }
}
