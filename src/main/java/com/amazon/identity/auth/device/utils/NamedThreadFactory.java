/*
 * Creates threads named with a fixed prefix and a per-factory counter, giving names such as
 * name#1, name#2.
 */
package com.amazon.identity.auth.device.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {
	private final AtomicInteger mThreadNum;
	private final String mName;
	
	NamedThreadFactory(final String name) {
		mThreadNum = new AtomicInteger(1);
		mName = name;
	}
	
	public String getName() {
		return mName;
	}
	
	@Override
    public Thread newThread(final Runnable r) {
		// getAndIncrement is atomic, so concurrent calls never reuse a number.
		return new Thread(r, String.format("%s#%d", mName, mThreadNum.getAndIncrement()));
	}
}
