package com.DraroRa.Identity.Common;

import java.util.ArrayList;
import java.util.List;

/*
 * Contains information about the software versions of a device.
 *
 * Stores a list of version names and corresponding software versions.
 * To add a version to the object, use the addVersion() method.
 */

public class SoftwareVersions
{
    // Member variables
    public final List<String> mNames;
    /**
     * Kept parallel to mNames: index i in both lists describes one version. Any code that edits
     * one list directly must edit the other the same way.
     */
    public final List<String> mValues;


    /**
     * Default Constructor.
     */

    public SoftwareVersions()
    {
        mNames = new ArrayList<String>();
        mValues = new ArrayList<String>();
    }


    /**
     * Copy constructor. Copies the version names and values of another SoftwareVersions object.
     *
     * @param copy The copy to base this SoftwareVersions object off of.
     */

    public SoftwareVersions(final SoftwareVersions copy)
    {
        // Lists are copied element by element, so later adds to either object do not affect the
        // other; the strings themselves are shared.
        this();

        mNames.addAll(copy.mNames);
        mValues.addAll(copy.mValues);
    }


    /**
     * Returns the number of versions contained in the object.
     */

    public long getNumVersions()
    {
        return mNames.size();
    }


    /**
     * Returns the name at the index specified, if it is valid.
     *
     * @param index index of the version, based on zero-indexing.
     */

    public String getVersionName(long index)
    {
        // Only logs; execution continues, so an out-of-range index still throws
        // IndexOutOfBoundsException from get. A negative index skips the log and throws directly.
        if (index >= getNumVersions())
        {
            Log.error("SoftwareVersions: getVersionName: index is out of range");
        }
        // The long is narrowed to int; a value past the int range wraps before the lookup.
        return mNames.get((int) index);
    }


    /**
     * Returns the version at the index specified, if it is valid.
     *
     * @param index index of the version, based on zero-indexing.
     */

    public String getVersionValue(long index)
    {
        // Same behaviour as getVersionName: the error is logged, then get throws for the bad
        // index.
        if (index >= getNumVersions())
        {
            Log.error("SoftwareVersions: getVersionValue: index is out of range");
        }
        return mValues.get((int) index);
    }


    /**
     * This can be used to determine if a value
     * meets the requirements to be added to the SoftwareVersions object.
     * Currently every name-value pair is accepted.
     *
     * @param name The name of the version.
     * @param value The version value.
     */

    public static boolean isValidVersion(String name, String value)
    {
        // Every pair, including null or duplicate names, is accepted, so the warn branch in
        // addVersion is never reached.
        return true;
    }


    /**
     * This can be used to add a software version name-value pair to the SoftwareVersions object.
     *
     * @param name The name of the version.
     * @param value The version value.
     */

    public boolean addVersion(String name, String value)
    {
        boolean addedVersion = false;

        // Validate the given version name-value pair
        if (isValidVersion(name, value))
        {
            // Both adds happen together to keep the two lists the same length.
            mNames.add(name);
            mValues.add(value);
            addedVersion = true;
        }
        else
        {
            Log.warn("SoftwareVersions: addVersion: could not add version because it is invalid.");
        }
        return addedVersion;
    }
}
