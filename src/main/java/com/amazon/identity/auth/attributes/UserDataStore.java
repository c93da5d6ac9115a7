/*
 * Reads a user-data value for the primary Amazon account by one of two routes, chosen per call by
 * a signing-certificate check. On the direct route, AccountManagerHelper supplies the account from
 * getAmazonAccount and then that account's value for the key. On the other route, a content
 * provider is queried with the command name as the selection and the key as the only selection
 * argument, and the "value" column of the first row is returned. The nested enum maps command
 * names to constants and back.
 */
package com.amazon.identity.auth.attributes;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.amazon.identity.auth.accounts.AccountManagerHelper;
import com.amazon.identity.auth.device.utils.DBUtils;
import com.amazon.identity.auth.device.utils.MAPLog;
import com.amazon.identity.auth.device.utils.SecurityHelpers;

import java.util.Arrays;
import java.util.List;

public class UserDataStore {
    public static final Uri USER_DATA_STORE_URI = Uri.parse("content://com.amazon.sso.user.data.store");
    public static final String COLUMN_VALUE = "value";
    public static final int GET_USER_DATA_KEY_INDEX = 0;
    public static final String GET_USER_DATA_COMMAND = "getUserData";
    /**
     * This is the projection sent to the provider, and DBUtils reads the result by this same
     * column name.
     */
    public static final List<String> COLUMNS = Arrays.asList(new String[] { COLUMN_VALUE });

    private static final String TAG = UserDataStore.class.getName();
    private final Context mContext;
    private final AccountManagerHelper mAcctMan;

    public UserDataStore(final Context context) {
        this(new AccountManagerHelper(context), context);
    }

    /**
     * The one-argument constructor delegates here with a helper built from the same context.
     */
    public UserDataStore(final AccountManagerHelper acctMan, final Context context) {
        mContext = context;
        mAcctMan = acctMan;
    }

    /**
     * If this application's signing certificate matches the Amazon account
     * authenticator's, the user data is read directly through the
     * {@link AccountManagerHelper}. Otherwise it is queried from the SSO user
     * data content provider.
     *
     * @param key
     *            requested key
     * @return value from user data store
     */
    public String getUserDataForPrimaryAccount(final String key) {
        final String value;
        if (this.hasPermissionToAccessAccountManagerDirectly(mContext)) {
            final String firstAccount = mAcctMan.getAmazonAccount();
            value = mAcctMan.getUserData(firstAccount, key);
        } else {
            // Only the provider route turns a null key into a null result; the direct route passes
            // the key to getUserData unchanged.
            if (key == null)
                value = null;
            else {
                final String[] info = { key };
                value = retriveValueFromSSO(UserDataCommands.GetUserDataForPrimaryAccount, info);
            }
        }
        return value;
    }

    private String retriveValueFromSSO(final UserDataCommands commandValue, final String[] info) {
        String value = null;
        Cursor cursor = null;
        ContentResolver resolver = mContext.getContentResolver();
        // The command string fills the selection slot, the key array fills selectionArgs, and the
        // sort order is null; a null cursor is handled below.
        cursor = resolver.query(USER_DATA_STORE_URI, COLUMNS.toArray(new String[0]), commandValue.getValue(), info, null);
        try {
            // A null cursor and an empty cursor both give null plus a debug log; when several rows
            // come back, only the first is read.
            if (cursor == null || !cursor.moveToFirst()) {
                MAPLog.d(TAG, String.format("No results found for command %s", commandValue.getValue()));
            } else {
                value = DBUtils.getString(cursor, COLUMN_VALUE);
            }
        } finally {
            // Closing in finally releases the cursor even if reading the column throws.
            if(cursor != null) {
                cursor.close();
            }
        }
        return value;
    }

    /**
     * @param context
     *            An {@link Context} object.
     * @return true, if this package's signing cert matches, the Amazon
     *         Authenticator's signing cert.
     */
    protected boolean hasPermissionToAccessAccountManagerDirectly(final Context context) {
        return SecurityHelpers.isSignedTheSameAsAmazonAccountAuthenticator(context);
    }

    public enum UserDataCommands {
        GetUserDataForPrimaryAccount("getUserDataForPrimaryAccount");

        private final String mValue;

        UserDataCommands(final String value) {
            this.mValue = value;
        }

        public String getValue() {
            return mValue;
        }

        /**
         * This is a linear scan over the constants that returns null when nothing matches,
         * including for a null argument. For example, "getUserDataForPrimaryAccount" yields
         * GetUserDataForPrimaryAccount, while "getUserData" yields null.
         */
        public static UserDataCommands fromValue(final String value) {
            UserDataCommands result = null;
            for (UserDataCommands c : values()) {
                if (c.getValue().equals(value)) {
                    result = c;
                    break;
                }
            }
            return result;
        }
    }
}
