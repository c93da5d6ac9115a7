/*
 * Stand-in for the device maker's sign-in SDK (com.amazon.identity.auth.device.api), which these
 * machines lack: the account and the way a request is authenticated for it.
 */
package com.amazon.identity.auth.device.api;

/**
 * Authenticates requests for one account in one way.
 */
public class AuthenticationMethod {
    private final String mAccount;
    private final AuthenticationType mType;

    AuthenticationMethod(String account, AuthenticationType type) {
        mAccount = account;
        mType = type;
    }

    @Override
    public String toString() {
        return mType + " for " + mAccount;
    }
}
