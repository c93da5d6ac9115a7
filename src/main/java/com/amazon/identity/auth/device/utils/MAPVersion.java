/*
 * Builds a version record for the device's single sign-on authenticator, holding a major version,
 * a minor version and the package that hosts it. getCurrentSSOVersion finds the authenticator,
 * takes its package version as the minor version and asks the SSO component for its API version as
 * the major. When that query yields nothing, the major version falls back to a constant chosen by
 * device type. Instances are immutable and are made only by that factory, which returns null when
 * the authenticator or its package version cannot be found.
 */
package com.amazon.identity.auth.device.utils;

import android.accounts.AuthenticatorDescription;
import android.content.Context;

import com.amazon.identity.platform.util.PlatformUtils;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public final class MAPVersion
{
    /**
     * Known major version codes; this class itself picks only the first two, as fallbacks when SSO
     * reports no API version.
     */
    public static final int MAJOR_VERSION_OTTER = 1;
    public static final int MAJOR_VERSION_GEN5_PRE_SPLIT = 2;
    public static final int MAJOR_VERSION_GEN5_POST_SPLIT = 3;
    public static final int MAJOR_VERSION_MAP_R5 = 4;

    private static final String TAG = MAPVersion.class.getName();

    private final int mMajorVersion;
    /**
     * Holds the package version reported for the authenticator's package, not an SSO API number.
     */
    private final int mMinorVersion;
    private final String mPackageWithSSO;

    private MAPVersion(final int majorVersion, final int minorVersion,
                       final String packageWithSSO)
    {
        mMajorVersion = majorVersion;
        mMinorVersion = minorVersion;
        mPackageWithSSO = packageWithSSO;
    }

    public static MAPVersion getCurrentSSOVersion(final Context context)
    {
        // Stays null when no authenticator is found and when its package version is unavailable.
        MAPVersion toRet = null;

        final AuthenticatorDescription authenticatorDescription
            = VersionUtils.getSSOAuthenticatorInfo(context);
        if (authenticatorDescription == null)
        {
            MAPLog.i(TAG, "SSO could not be found on this device.");
        }
        else
        {
            final Integer amazonPkgVersion = VersionUtils.getAmazonPackageVersion(context,
                                                                                  authenticatorDescription.packageName);
            // A missing package version also gives null, even though an authenticator exists.
            if ( amazonPkgVersion != null )
            {
                // try to get SSO's new API version code.
                // If it is unavailable, fall back to OTTER on Otter devices and to pre-split gen5 otherwise.
                final Integer identitySSOApiVersion = createIdentitySSOApiVersion(context, authenticatorDescription);

                if (identitySSOApiVersion != null)
                {
                    // For example, an API version of 4 and a package version of 123 give major 4
                    // and minor 123.
                    toRet = new MAPVersion(identitySSOApiVersion, amazonPkgVersion, authenticatorDescription.packageName);
                }
                else
                {
                    // On Otter devices this gives major 1, elsewhere major 2, while the minor
                    // version is still the package version.
                    toRet = new MAPVersion((PlatformUtils.isOtter()) ? MAPVersion.MAJOR_VERSION_OTTER : MAPVersion.MAJOR_VERSION_GEN5_PRE_SPLIT,
                                           amazonPkgVersion, authenticatorDescription.packageName);
                }
            }
        }

        return toRet;
    }

    /**
     * Returns the SSO component's reported version, or null when the provider gives no result or
     * the fetch fails; the caller reads null as no API version.
     */
    private static Integer createIdentitySSOApiVersion(final Context context, final AuthenticatorDescription authDescription)
    {

        Integer api_version = null;
        try
        {
            final Future<SSOComponentInformationProvider.SSOComponentInformation> future = SSOComponentInformationProvider.getInternalComponentInformationFor(context,
                                                                                                                             SSOComponentInformationProvider.SSOComponentType.ComponentTypeSSO);

            // Blocks the calling thread with no timeout until the component information arrives.
            final SSOComponentInformationProvider.SSOComponentInformation result = future.get();

            if (result == null)
            {
                MAPLog.e(TAG, "Could not retrive SSO's API version");
            }
            else
            {
                api_version = result .getVersion();
            }
        }
        catch (final InterruptedException t)
        {
            MAPLog.e(TAG, "Could not fetch SSO API version from SSO", t);
        }
        catch (final ExecutionException t)
        {
            MAPLog.e(TAG, "Could not fetch SSO API version from SSO", t);
        }

        return api_version;
    }

    public int getMajorVersion()
    {
        return mMajorVersion;
    }

    public int getMinorVersion()
    {
        return mMinorVersion;
    }

    public String getPackageWithSSO()
    {
        return mPackageWithSSO;
    }

}
