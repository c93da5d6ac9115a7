package com.amazon.identity.auth.device.utils;

import java.util.concurrent.ThreadFactory;

public final class ThreadUtils {
    private ThreadUtils() {
    }

    /**
     * Returns a factory whose threads are named "name#1", "name#2", and so on.
     */
    public static ThreadFactory getNamedThreadFactory(final String name) {
        return new NamedThreadFactory(name);
    }
}
