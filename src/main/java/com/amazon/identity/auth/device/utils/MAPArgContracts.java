package com.amazon.identity.auth.device.utils;

public final class MAPArgContracts {
    private MAPArgContracts() {
    }

    /**
     * Throws IllegalArgumentException naming the argument when it is null.
     */
    public static void throwIfNull(final Object arg, final String argName) {
        if (arg == null) {
            throw new IllegalArgumentException(argName + " must not be null");
        }
    }
}
