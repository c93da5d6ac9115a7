package com.DraroRa.Identity.Common;

/**
 * Configuration values that can change on the device, read by key.
 */
public abstract class DynamicConfigurationStorage
{
    /**
     * Returns the value set for key, or null if none is set.
     */
    public abstract String getString(String key);

    /**
     * Returns the number set for key, or def if none is set.
     */
    public abstract int getNum(String key, int def);
}
