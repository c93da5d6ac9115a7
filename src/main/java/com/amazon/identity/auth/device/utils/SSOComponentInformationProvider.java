/*
 * Asks a bound service, located by the action string of an SSO component type, for that
 * component's version, and hands the answer back as a Future. After the thread check, buildFuture
 * runs a task on its own thread that binds through SyncBoundServiceCaller and calls
 * getComponentVersion over the ISSOComponentInformationProvider binder interface. The Future
 * yields the type with its version, or null when the remote call fails.
 */
package com.amazon.identity.auth.device.utils;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.amazon.dcp.sso.ISSOComponentInformationProvider;
import com.amazon.identity.auth.device.framework.SyncBoundServiceCaller;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public final class SSOComponentInformationProvider {

	private final static String TAG = SSOComponentInformationProvider.class
			.getName();

	public static enum SSOComponentType {
		/**
		 * This action string becomes the Intent action that locates the service to bind.
		 */
		ComponentTypeSSO(
				"com.amazon.dcp.sso.action.SSO_POST_SPLIT_INFORMATION");

		private String mAction;

		private SSOComponentType(String action) {
			mAction = action;
		}

		public String getAction() {
			return mAction;
		}
	}

	public static class SSOComponentInformation {
		private int mVersion;
		private SSOComponentType mType;

		public SSOComponentInformation(final SSOComponentType type,
				final int version) {
			this.mVersion = version;
			this.mType = type;
		}

		public int getVersion() {
			return this.mVersion;
		}

		public SSOComponentType getType() {
			return this.mType;
		}
	}

	/**
	 * Timeout handed to SyncBoundServiceCaller.run, in the unit TimeUnit.SECONDS.
	 */
	private static final long SECONDS_TO_WAIT = 60;

	private SSOComponentInformationProvider() {

	}

	/**
	 * @deprecated Use getInternalComponentInformationFor(Context,
	 *             SSOComponentType), to which this method delegates.
	 */
	@Deprecated
	public static Future<SSOComponentInformation> getComponentInformationFor(
			final Context context, final SSOComponentType type) {

		return getInternalComponentInformationFor(context, type);

	}

	/**
	 * Queries the version of the given SSO component on a background thread.
	 * Must not be called on the main thread.
	 */
	public static Future<SSOComponentInformation> getInternalComponentInformationFor(
			final Context context, final SSOComponentType type) {
		// The check comes before any executor is made, so a main-thread call fails at once with
		// UnsupportedOperationException and starts no work.
		if (ThreadUtils.isRunningOnMainThread())
			throw new UnsupportedOperationException(
					"Can't call this method on the main thread");
		return buildFuture(context, type);
	}

	private static Future<SSOComponentInformation> buildFuture(
			final Context context, final SSOComponentType type) {
		// A new single-thread executor is created per call and shut down after its task is submitted.
		ExecutorService executor = Executors
				.newSingleThreadExecutor(ThreadUtils
						.getNamedThreadFactory("MAP-SSOComponentInformationProviderThread"));
		Future<SSOComponentInformation> future = executor
				.submit(new Callable<SSOComponentInformation>() {
					// This isn't synchronized, but it should be OK because
					// using the service is synchronous and we won't return
					// before using it is complete.
					private SSOComponentInformation mResult;

					@Override
					public SSOComponentInformation call() {
						// Implicit intent built from the type's action; for example,
						// ComponentTypeSSO yields the SSO_POST_SPLIT_INFORMATION action, which is
						// then bound with BIND_AUTO_CREATE.
						final Intent intent = new Intent(type.getAction());
						final SyncBoundServiceCaller boundServiceCaller = new SyncBoundServiceCaller(
								context, intent, Context.BIND_AUTO_CREATE) {

							@Override
							protected void useService(final IBinder service) {
								ISSOComponentInformationProvider serviceStub = ISSOComponentInformationProvider.Stub
										.asInterface(service);
								try {
									mResult = new SSOComponentInformation(type,
											serviceStub.getComponentVersion());
								} catch (final RemoteException e) {
									MAPLog.e(TAG, String.format(
											"Error getting SSO Component type %s verison",
											type.name()), e);
								} finally {
									// Runs in finally, so the caller is told the service is done
									// with even when getComponentVersion throws.
									doneUsingService();
								}
							}
						};
						boundServiceCaller.run(SECONDS_TO_WAIT,
								TimeUnit.SECONDS);
						// Stays null after the RemoteException path, so Future.get can return
						// null.
						return mResult;
					}
				});
		// Shutdown lets the already submitted task run to completion and then lets the thread end,
		// while the returned Future still completes.
		executor.shutdown();
		return future;
	}
}
