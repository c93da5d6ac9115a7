/*
 * Stand-in for the device maker's sign-in SDK (com.amazon.identity.auth.device.api), which these
 * machines lack. The account is the device's own: the first one android.accounts.AccountManager
 * holds; a device with no account is not registered.
 */
package com.amazon.identity.auth.device.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * Tells whether the device is registered to an account, and which.
 */
public class MAPAccountManager {
    private final Context mContext;

    public MAPAccountManager(Context context) {
        mContext = context;
    }

    public boolean isDeviceRegistered() {
        return getAccount() != null;
    }

    /**
     * Returns the account's name, or null on a device with no account.
     */
    public String getAccount() {
        Account[] accounts = AccountManager.get(mContext).getAccounts();
        return accounts.length > 0 ? accounts[0].name : null;
    }
}
