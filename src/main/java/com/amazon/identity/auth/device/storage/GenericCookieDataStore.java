/*
 * Keeps cookie strings per domain in LocalAppDataAwareDataStorage. When no directed ID is given,
 * the cookies are device data in a fixed non-auth namespace, keyed by the domain. When an ID is
 * given, they are that account's token, stored under a key made from a fixed prefix and the
 * domain. Reads and writes use the same split, and clearing always throws.
 */
package com.amazon.identity.auth.device.storage;

import android.content.Context;
import android.text.TextUtils;

import com.amazon.identity.auth.device.framework.ServiceWrappingContext;

public class GenericCookieDataStore extends CookieDataStore
{
	private static final String KEY_COOKIE_TOKEN = "com.amazon.dcp.sso.token.amazon.cookies";

	private final Context mContext;
	private final DataStorage mLocalAppDataAwareDataStorage;

	public GenericCookieDataStore(final Context context)
	{
		this.mContext = ServiceWrappingContext.create(context);
		this.mLocalAppDataAwareDataStorage = new LocalAppDataAwareDataStorage(this.mContext);
	}

	@Override
	protected String getCookies(final String directedId, final String domain)
	{
		// TextUtils.isEmpty is true for both null and "", so either one reads the device-wide
		// non-auth cookies instead of an account token.
		boolean getNonAuthCookies = TextUtils.isEmpty(directedId);
		return (getNonAuthCookies) ?
				this.mLocalAppDataAwareDataStorage.getDeviceData("com.amazon.identity.auth.device.cookiekeys.namespace.nonAuth", domain)
				: this.mLocalAppDataAwareDataStorage.getToken(directedId, getLocalCookieTokenKey(domain));
	}

	@Override
	protected void setCookies(final String directedId, final String domain, final String value)
	{
		boolean setNonAuthCookies = TextUtils.isEmpty(directedId);
		if (setNonAuthCookies)
		{
			this.mLocalAppDataAwareDataStorage.setDeviceData("com.amazon.identity.auth.device.cookiekeys.namespace.nonAuth", domain, value);
		}
		else
		{
			this.mLocalAppDataAwareDataStorage.setToken(directedId, getLocalCookieTokenKey(domain), value);
		}
	}

	@Override
	public boolean clearCookies(Context context, String directedId)
	{
		// Throws on every call, so callers cannot use this store to clear cookies.
		throw new IllegalStateException("Clear cookies is not supported");
	}

	private String getLocalCookieTokenKey(final String domain)
	{
		// For domain "amazon.com", the inner key is
		// "com.amazon.dcp.sso.token.amazon.cookies.amazon.com", which is then namespaced with a
		// null first argument. getCookies and setCookies must build the same key.
		return StorageKeyUtils.getKeyWithPackageNamespace(null, String.format("%s.%s", KEY_COOKIE_TOKEN, domain));
	}
}
