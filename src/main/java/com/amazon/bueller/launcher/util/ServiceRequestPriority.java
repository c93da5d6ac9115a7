/*
 * Three request priority levels ordered by an integer rank, with a min that ignores null.
 */
package com.amazon.bueller.launcher.util;

public enum ServiceRequestPriority {
    LOW(0),
    MEDIUM(1),
    HIGH(2);

    private final int mPriority;

    ServiceRequestPriority(int priority) {
        mPriority = priority;
    }

    public int getPriority() {
        return mPriority;
    }

    public static ServiceRequestPriority min(ServiceRequestPriority lhs, ServiceRequestPriority rhs) {
        // Ties return lhs; min(null, HIGH) gives HIGH.
        return lhs == null ? rhs : rhs == null ? lhs : rhs.mPriority < lhs.mPriority ? rhs : lhs;
    }
}
