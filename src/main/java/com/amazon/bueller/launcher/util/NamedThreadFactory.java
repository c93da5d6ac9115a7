/*
 * Hands out threads, each named from the factory's name plus a running number, so one pool's
 * threads read "loader-1", "loader-2" and so on, all at the one priority given.
 */
package com.amazon.bueller.launcher.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes threads named after the given name and a running number, at the given priority.
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String mName;
    private final int mPriority;
    /**
     * Atomic so concurrent newThread calls never share a number; incrementAndGet makes the first
     * thread 1, not 0.
     */
    private final AtomicInteger mCount = new AtomicInteger();

    public NamedThreadFactory(String name) {
        this(name, Thread.NORM_PRIORITY);
    }

    public NamedThreadFactory(String name, int priority) {
        mName = name;
        mPriority = priority;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, mName + "-" + mCount.incrementAndGet());
        thread.setPriority(mPriority);
        return thread;
    }
}
