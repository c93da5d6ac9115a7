/*
 * Gives a read-only DataStorage for processes that are not the canonical user process. Account,
 * user-data and token reads go over IPC through GenericIPCSender to the matching IPCCommand. That
 * command's performIPCAction runs on the receiving side and answers from the storage returned by
 * the "dcp_data_storage_factory" service. Each command has three parts that share key constants: a
 * static parametersToBundle that the caller packs, performIPCAction that the receiver runs, and
 * getResult that unpacks the reply. Writes, sync and device-data calls log the error and throw
 * IllegalStateException, and initialize and setup do nothing.
 */
package com.amazon.identity.auth.device.storage;

import android.content.Context;
import android.os.Bundle;

import com.amazon.identity.auth.device.api.Callback;
import com.amazon.identity.auth.device.framework.GenericIPCSender;
import com.amazon.identity.auth.device.framework.IPCCommand;
import com.amazon.identity.auth.device.framework.ServiceWrappingContext;
import com.amazon.identity.auth.device.utils.AndroidUsersHelper;
import com.amazon.identity.auth.device.utils.MAPLog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class NonCanonicalDataStorage extends DataStorage {
	private static final String TAG = NonCanonicalDataStorage.class.getName();

	/** IPC commands */
	public static class GetTokenAction implements IPCCommand
	{
		public static final String KEY_DIRECTED_ID = "directedId";
		public static final String KEY_KEY = "key";

		public static final String KEY_VALUE = "value";

		public static String getResult(final Bundle resultBundle)
		{
			return resultBundle.getString(KEY_VALUE);
		}

		public static Bundle parametersToBundle(final String directedId, final String key)
		{
			final Bundle paramBundles = new Bundle();
			paramBundles.putString(KEY_DIRECTED_ID, directedId);
			paramBundles.putString(KEY_KEY, key);
			return paramBundles;
		}

		@Override
		public Bundle performIPCAction(final Context callingContext, final Bundle params, final Callback callback)
		{
			// A null params bundle is read as an empty one, so directedId and key arrive as null
			// and are still passed on to the canonical storage.
			final Bundle paramBundle = (params != null ? params : new Bundle());
			final String directedId = paramBundle.getString(KEY_DIRECTED_ID);
			final String key = paramBundle.getString(KEY_KEY);
			// This throws when the receiving side would itself forward over IPC again, so a
			// request can never bounce between non-canonical stores.
			final DataStorage canonicalStorage = getCanonicalDataStorage(callingContext);

			final Bundle result = new Bundle();
			// A missing token is stored as a null string, so getResult on the caller's side
			// returns null as well.
			result.putString(KEY_VALUE, canonicalStorage.getToken(directedId, key));
			return result;
		}
	}

	public static class GetUserDataAction implements IPCCommand
	{
		public static final String KEY_DIRECTED_ID = "directedId";
		public static final String KEY_KEY = "key";

		public static final String KEY_VALUE = "value";

		public static String getResult(final Bundle resultBundle)
		{
			return resultBundle.getString(KEY_VALUE);
		}

		public static Bundle parametersToBundle(final String directedId, final String key)
		{
			final Bundle paramBundles = new Bundle();
			paramBundles.putString(KEY_DIRECTED_ID, directedId);
			paramBundles.putString(KEY_KEY, key);
			return paramBundles;
		}

		@Override
		public Bundle performIPCAction(final Context callingContext, final Bundle params, final Callback callback)
		{
			final Bundle paramBundle = (params != null ? params : new Bundle());
			final String directedId = paramBundle.getString(KEY_DIRECTED_ID);
			final String key = paramBundle.getString(KEY_KEY);
			final DataStorage canonicalStorage = getCanonicalDataStorage(callingContext);

			final Bundle result = new Bundle();
			result.putString(KEY_VALUE, canonicalStorage.getUserData(directedId, key));
			return result;
		}
	}

	public static class GetAccountsAction implements IPCCommand
	{
		public static final String KEY_VALUES = "values";

		public static Set<String> getResult(final Bundle resultBundle)
		{
			final String[] values = resultBundle.getStringArray(KEY_VALUES);
			final Set<String> accounts = new HashSet<String>();
			// Going through a HashSet means duplicate account names in the reply collapse to one
			// entry.
			accounts.addAll(Arrays.asList(values));
			return accounts;
		}

		public static Bundle parametersToBundle()
		{
			final Bundle paramBundles = new Bundle();
			return paramBundles;
		}

		@Override
		public Bundle performIPCAction(final Context callingContext, final Bundle params, final Callback callback)
		{
			final DataStorage canonicalStorage = getCanonicalDataStorage(callingContext);

			final Bundle result = new Bundle();
			// The Set is turned into a String array because that is the form a Bundle can carry,
			// and getResult rebuilds the Set from it.
			result.putStringArray(KEY_VALUES, canonicalStorage.getAccounts().toArray(new String[0]));
			return result;
		}
	}

	private final Context mContext;
	private final GenericIPCSender mGenericIpcSender;

	public NonCanonicalDataStorage(final Context context)
	{
		// The wrapped context is also the one the IPC sender uses, so service lookups and IPC
		// share a single context.
		this.mContext = ServiceWrappingContext.create(context);
		this.mGenericIpcSender = new GenericIPCSender(this.mContext);
	}

	@Override
	public void initialize() {
	}

	@Override
	public void setup() {
	}

	@Override
	public void syncDirtyData()
	{
		// Syncing is left to the canonical process, so calling it here is always an error.
		throw onError("Cannot call sync dirty data on data storage in non-canonical process");
	}

	@Override
	public Set<String> getAccounts()
	{
		// This blocks on the IPC call and returns whatever the canonical storage's getAccounts
		// produced on the other side.
		final Bundle result = this.mGenericIpcSender.call(GetAccountsAction.class, GetAccountsAction.parametersToBundle());
		return GetAccountsAction.getResult(result);
	}

	@Override
	public boolean addAccount(String accountName, String directedId, Bundle userData)
	{
		throw onError("Cannot call write operations on data storage in non-canonical process");
	}

	@Override
	public void removeAccount(String directedId)
	{
		throw onError("Cannot call write operations on data storage in non-canonical process");
	}

	@Override
	public String getUserData(String directedId, String key)
	{
		final Bundle result = this.mGenericIpcSender.call(GetUserDataAction.class, GetUserDataAction.parametersToBundle(directedId, key));
		return GetUserDataAction.getResult(result);
	}

	@Override
	public void setUserData(String directedId, String key, String value)
	{
		throw onError("Cannot call write operations on data storage in non-canonical process");
	}

	@Override
	public String getToken(final String directedId, final String absoluteTokenKey)
	{
		final Bundle result = this.mGenericIpcSender.call(GetTokenAction.class, GetTokenAction.parametersToBundle(directedId, absoluteTokenKey));
		return GetTokenAction.getResult(result);
	}

	@Override
	public void setToken(String directedId, String absoluteTokenKey, String value)
	{
		throw onError("Cannot call write operations on data storage in non-canonical process");
	}

	@Override
	public void expireToken(String directedId, String absoluteTokenKey)
	{
		throw onError("Cannot call write operations on data storage in non-canonical process");
	}

	@Override
	public String getDeviceData(String namespace, String key)
	{
		// Device data is not sent over IPC, so both device-data reads and writes fail in this
		// process.
		throw onError("Cannot call device data operations on data storage in non-canonical process");
	}

	@Override
	public void setDeviceData(String namespace, String key, String value)
	{
		throw onError("Cannot call device data operations on data storage in non-canonical process");
	}

	private static DataStorage getCanonicalDataStorage(final Context callingContext)
	{
		// The cast assumes the service registered under this name is a DataStorageFactory, and it
		// fails with ClassCastException otherwise.
		final DataStorageFactory dataStorageFactory = (DataStorageFactory)ServiceWrappingContext.create(callingContext).getSystemService("dcp_data_storage_factory");
		final DataStorage storage = dataStorageFactory.getDataStorage();

		if (storage instanceof NonCanonicalDataStorage)
		{
			throw new IllegalStateException("Invalid datastorage");
		}

		return storage;
	}

	public static boolean shouldPlatformUseThisStore(final Context context)
	{
		// Use this store exactly when the current process is not the canonical user process, which
		// is where forwarding reads to the canonical side makes sense.
		return !AndroidUsersHelper.isCanonicalUserProcess(context);
	}

	/**
	 * It logs through MAPLog and returns the exception instead of throwing it, so callers write
	 * "throw onError(...)". That lets methods with a return type end without a return statement.
	 */
	private RuntimeException onError(final String message)
	{
		MAPLog.e(TAG, message);
		return new IllegalStateException(message);
	}
}
