/*
 * Exposes the legal-notices permission name as a compile-time string constant.
 */
package com.amazon.tv.legal.notices;

public final class Manifest {
    public static final class permission {
        public static final String LEGAL_NOTICES="amazon.permission.LEGAL_NOTICES";
    }
}
