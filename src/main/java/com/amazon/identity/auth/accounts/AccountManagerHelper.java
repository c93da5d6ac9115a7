/*
 * Looks up accounts and reads or writes per-account values in one data storage, taken from a
 * system service on a wrapped context. The constructor must run first, since every other method
 * goes through that storage. The primary account is found by skipping accounts that carry the
 * secondary property.
 */
package com.amazon.identity.auth.accounts;

import android.content.Context;

import com.amazon.identity.auth.device.framework.ServiceWrappingContext;
import com.amazon.identity.auth.device.storage.DataStorage;
import com.amazon.identity.auth.device.storage.DataStorageFactory;

import java.util.Set;

public class AccountManagerHelper
{
    private final Context mContext;
    private final DataStorage mDataStorage;

    public AccountManagerHelper(final Context context)
    {
        mContext = ServiceWrappingContext.create(context);
        final DataStorageFactory storageFactory = (DataStorageFactory)mContext.getSystemService("dcp_data_storage_factory");
        mDataStorage = storageFactory.getDataStorage();
    }

    /**
     * Returns the first account, in the set's iteration order, with no secondary property, or null
     * when there are no accounts or all are secondary.
     */
    public String getAmazonAccount()
    {
        final Set<String> accounts = getAccounts();
        if (accounts.size() > 0)
        {
            for (final String dsn : accounts)
            {
                if (!isSecondaryAmazonAccount(dsn))
                {
                    return dsn;
                }
            }
        }
        return null;
    }

    public boolean isSecondaryAmazonAccount(final String dsn)
    {
        // Any stored value marks the account secondary, whatever its content; only a missing value
        // counts as primary.
        return getUserData(dsn, "com.amazon.dcp.sso.property.secondary") != null;
    }

    /**
     * A null id returns false without reading storage; otherwise it scans the accounts for an
     * exact equals match.
     */
    public boolean doesAccountExist(final String directedId)
    {
        boolean accountExists = false;
        if (directedId != null)
        {
            final Set<String> accounts = this.getAccounts();
            for (final String account : accounts)
            {
                if (account.equals(directedId))
                {
                    accountExists = true;
                    break;
                }
            }
        }
        return accountExists;
    }

    public String getUserData(final String dsn, final String key)
    {
        return mDataStorage.getUserData(dsn, key);
    }

    public void setUserData(final String dsn, final String key, final String data)
    {
        mDataStorage.setUserData(dsn, key, data);
    }

    public Set<String> getAccounts()
    {
        return mDataStorage.getAccounts();
    }
}
