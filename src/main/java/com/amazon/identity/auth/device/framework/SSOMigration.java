/*
 * Runs a numbered, one-way series of upgrade steps for this app's SSO data and records the last
 * version reached under key "SSOVersion" in a private SharedPreferences file. SSOMigration is a
 * process-wide singleton built from system services looked up on a wrapped context.
 * migrateToVersion walks its task array from version 1 up to the requested version. Each
 * MigrationTask compares the stored version with its own, runs its step only if its
 * MigrationOptions admit the current app, and then stores its version. The steps copy two stores
 * from a bound service into local shared-prefs files, fetch COR/PFM for the primary account,
 * initialize data storage, and enable or disable manifest components by platform. Calls must come
 * off the main thread, and under unit tests nothing runs.
 */
package com.amazon.identity.auth.device.framework;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.amazon.identity.auth.accounts.AmazonAccountManager;
import com.amazon.identity.auth.accounts.SessionUserChangedToAccountForPackageChangedAdpater;
import com.amazon.identity.auth.attributes.CorPfmLogic;
import com.amazon.identity.auth.device.credentials.AnonymousAccountCredentials;
import com.amazon.identity.auth.device.storage.DataStorage;
import com.amazon.identity.auth.device.storage.DataStorageFactory;
import com.amazon.identity.auth.device.storage.DatabaseCleaner;
import com.amazon.identity.auth.device.storage.DirtyDataSyncingService;
import com.amazon.identity.auth.device.storage.LambortishClock;
import com.amazon.identity.auth.device.utils.AndroidUsersHelper;
import com.amazon.identity.auth.device.utils.CentralApkUtils;
import com.amazon.identity.auth.device.utils.MAPLog;
import com.amazon.identity.auth.device.utils.StreamUtils;
import com.amazon.identity.auth.device.utils.ThreadUtils;
import com.amazon.identity.auth.device.utils.UnitTestUtils;
import com.amazon.identity.platform.migrator.PlatformSSODataMigrator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public final class SSOMigration {

	/**
	 * Versions are one-based and each equals its task's index in mMigrationTasks plus one, so a
	 * new step needs a new constant, an appended task, and CURRENT_SSO_VERSION pointed at it.
	 */
	public static final int DCP_SSO_SPLIT_VERSION = 1;
	public static final int SSO_INTL_VERSION = 2;
	public static final int INIT_DATA_STORAGE_VERSION = 3;
	public static final int DISABLE_UNNEEDED_MANIFEST_COMPONENTS_VERSION = 4;
	public static final int CURRENT_SSO_VERSION = DISABLE_UNNEEDED_MANIFEST_COMPONENTS_VERSION;

	/**
	 * Chunk size in bytes for copying migrated files; EOF is the value InputStream.read returns at
	 * end of stream.
	 */
	private static final int BUFFER_SIZE = 1024;
	private static final int EOF = -1;

	private static final String TAG = SSOMigration.class.getName();

	/**
	 * Created on the first getInstance call and then kept for the process, so contexts passed on
	 * later calls are ignored.
	 */
	private static SSOMigration sSSOMigrator = null;

    /**
     * Decides which apps a step applies to; a task whose option rejects the app still advances the
     * stored version, so the step is skipped for good rather than retried later.
     */
    private enum MigrationOptions {
        CanonicalCentralAppOnly,
        DistributedApp,
        AllMAPR5Apps;

        /**
         * AllMAPR5Apps always passes; CanonicalCentralAppOnly passes only when the central APK
         * exists, this code runs inside it and the process is the canonical user's; DistributedApp
         * passes only when no central APK is installed.
         */
        public boolean doMigrate(final Context context) {
            return this == AllMAPR5Apps
                    || ((CanonicalCentralAppOnly == this) && isCanonicalCentralApk(context))
                    || ((DistributedApp == this) && isDistributedApp(context));
        }

        private boolean isCanonicalCentralApk(final Context context) {
            return CentralApkUtils.hasCentralAPK(context)
                    && CentralApkUtils.isRunningInCentralAPK(context)
                    && AndroidUsersHelper.isCanonicalUserProcess(context);
        }

        private boolean isDistributedApp(final Context context) {
            return !CentralApkUtils.hasCentralAPK(context);
        }
    };

    /**
     * One upgrade step bound to an option; subclasses supply the work and migrate does the version
     * check and bookkeeping.
     */
    private abstract static class MigrationTask {

		private final MigrationOptions mMigrationOptions;

		private MigrationTask(final MigrationOptions migrationOptions) {
			mMigrationOptions = migrationOptions;
		}

		/**
		 * Runs the migration if the stored SSO version is older than
		 * migrateToSSOVersion, then records migrateToSSOVersion as the stored
		 * version.
		 */
		public synchronized void migrate(final Context context, final int migrateToSSOVersion) {

            final SharedPreferences store = getStore(context);

            final int ssoVersion = getCurrentMAPVersion(store);
            // Example: stored 2 with target 3 runs the step and stores 3, while stored 3 or higher
            // skips everything, so a stored version is never lowered.
            if (ssoVersion < migrateToSSOVersion) {
                if (mMigrationOptions.doMigrate(context)) {
                    doMigration();
                }
                // Written even when doMigrate said no; if doMigration throws, this line is not
                // reached and the step is tried again on the next call.
                setCurrentMAPVersion(store, migrateToSSOVersion);
            }
		}

		protected abstract void doMigration();
	}

	/**
	 * Pairs a manifest component class with a check of whether that component belongs on the
	 * running platform.
	 */
	private static abstract class PlatformToComponentMappings {
		private final Class<?> mComponentClass;

		protected PlatformToComponentMappings(final Class<?> componentClass) {
			mComponentClass = componentClass;
		}

		public Class<?> getComponentClass() {
			return mComponentClass;
		}

		public abstract boolean isComponentValidOnThisPlatform(final PlatformWrapper platform);
	}

	/**
	 * A component here is disabled when its check fails; one whose check passes is left in
	 * whatever state it already has.
	 */
	private static final List<PlatformToComponentMappings> COMPONENTS_CONSIDERED_FOR_DISABLING = Arrays
			.asList(new PlatformToComponentMappings(DirtyDataSyncingService.class) {
				@Override
				public boolean isComponentValidOnThisPlatform(final PlatformWrapper platform) {
					return DirtyDataSyncingService.isValidOnThisPlatform(platform);
				}
			}, new PlatformToComponentMappings(DatabaseCleaner.DatabaseCleaningService.class) {
				@Override
				public boolean isComponentValidOnThisPlatform(final PlatformWrapper platform) {
					return DatabaseCleaner.DatabaseCleaningService.isValidOnThisPlatform(platform);
				}
			}, new PlatformToComponentMappings(SessionUserChangedToAccountForPackageChangedAdpater.class) {
				@Override
				public boolean isComponentValidOnThisPlatform(final PlatformWrapper platform) {
					return SessionUserChangedToAccountForPackageChangedAdpater.isValidOnThisPlatform(platform);
				}
			});

	/**
	 * Counterpart list: a component here is enabled when its check passes and left untouched
	 * otherwise.
	 */
	private static final List<PlatformToComponentMappings> COMPONENTS_CONSIDERED_FOR_ENABLING = Arrays.asList(new PlatformToComponentMappings(
			LambortishClock.ChangeTimestampsBroadcastReceiver.class) {
		@Override
		public boolean isComponentValidOnThisPlatform(final PlatformWrapper platform) {
			return LambortishClock.ChangeTimestampsBroadcastReceiver.isValidOnThisPlatform(platform);
		}
	});

	private final Context mContext;
	private final PlatformWrapper mPlatform;
	private final AmazonAccountManager mAmznAcctMan;
	private final DataStorage mStorage;
    private final MigrationTask[] mMigrationTasks;

	/**
	 * Synchronized so that concurrent first calls build only one instance.
	 */
	public static synchronized SSOMigration getInstance(final Context context) {
		if (sSSOMigrator == null) {
			sSSOMigrator = new SSOMigration(context);
		}
		return sSSOMigrator;
	}

    private SSOMigration(final Context context) {
		mContext = ServiceWrappingContext.create(context);
		// The casts rely on the wrapped context returning objects of these types for these service
		// names; anything else throws ClassCastException while the singleton is built.
		mPlatform = (PlatformWrapper) mContext.getSystemService("sso_platform");
		mAmznAcctMan = (AmazonAccountManager) mContext.getSystemService("dcp_amazon_account_man");
		final DataStorageFactory dataStorageFactory = (DataStorageFactory) mContext
				.getSystemService("dcp_data_storage_factory");
		mStorage = dataStorageFactory.getDataStorage();

		/*
		 * It is VERY important that the migration tasks are in the order of
		 * the version constants above
		 */

        mMigrationTasks = new MigrationTask[] {
				doDcpSsoSplitMigration(), doInternationalMigration(), initalizeDatastorage(), disableUnneededManifestComponents() };
	}

	public void migrateToCurrent() {
		migrateToVersion(CURRENT_SSO_VERSION);
	}

	/**
	 * Tasks run in ascending order, e.g. versionToMigrate 2 runs the tasks for 1 and 2 and stops
	 * before 3; a value of 0 or less runs none, and one above the task count runs all. The steps
	 * do file I/O and a bound-service call, hence the main-thread check.
	 */
	public void migrateToVersion(final int versionToMigrate) {
		if (UnitTestUtils.isRunningInUnitTest()) {
			MAPLog.e(TAG, "Not migrating because we are running unit tests");
		} else if (ThreadUtils.isRunningOnMainThread()) {
			throw new IllegalStateException("Cannot do migration on the main thread!");
		} else {
			for (int curMigrateToVer = 1; curMigrateToVer <= mMigrationTasks.length; ++curMigrateToVer) {
				if (versionToMigrate >= curMigrateToVer) {
					final MigrationTask task = mMigrationTasks[curMigrateToVer - 1];
					// Each task re-reads the stored version, so a step already applied costs only
					// a preferences read.
					task.migrate(mContext, curMigrateToVer);
				} else {
					/**
					 * once we see a version beyond the requested one we can exit
					 */
				    break;
				}
			}
		}
	}

	/**
	 * Version 1 step, limited to the canonical central app.
	 */
	private MigrationTask doDcpSsoSplitMigration() {
		return new MigrationTask(MigrationOptions.CanonicalCentralAppOnly) {
			@Override
			protected void doMigration() {
				getDcpSSOData();
			}
		};
	}

	/**
	 * Version 2 step, limited to the canonical central app.
	 */
	private MigrationTask doInternationalMigration() {
		return new MigrationTask(MigrationOptions.CanonicalCentralAppOnly) {
			@Override
			protected void doMigration() {
				populateCorPfmValues();
			}
		};
	}

	/**
	 * Version 3 step, run only when no central APK is installed.
	 */
	private MigrationTask initalizeDatastorage() {
		return new MigrationTask(MigrationOptions.DistributedApp) {
			@Override
			protected void doMigration() {
				mStorage.initialize();
			}
		};
	}

	/**
	 * Version 4 step, run for every app.
	 */
	private MigrationTask disableUnneededManifestComponents() {
		return new MigrationTask(MigrationOptions.AllMAPR5Apps) {
			@Override
			protected void doMigration() {
			    // Enabling runs before disabling; the two lists share no class, so the order does
			    // not change the result.
			    enableNeededComponenetsForThisPlatform();
			    disableUnneededComponenetsForThisPlatform();
			}
		};
	}

	private void getDcpSSOData() {

		MAPLog.i(TAG, "Starting DCP to SSO data migration");
		// Explicit component, so only that service in that package is bound.
		final Intent dataMigrationIntent = new Intent("com.amazon.dcp.action.SSO_DATA_MIGRATION");
		dataMigrationIntent.setComponent(new ComponentName("com.amazon.dcp",
				"com.amazon.dcp.framework.SSODataMigratorService"));

		final SyncBoundServiceCaller dcpDataMigrator = new SyncBoundServiceCaller(mContext, dataMigrationIntent,
				Context.BIND_AUTO_CREATE) {
			@Override
			protected void useService(final IBinder service) {
				// Calling identity is cleared so the binder calls go out under this process's own
				// identity, and it is restored in finally even when a call fails.
				final long token = Binder.clearCallingIdentity();
				try {
					final PlatformSSODataMigrator dataMigrator = PlatformSSODataMigrator.getInstance(service);
					// Each store arrives as a file descriptor whose bytes replace a local
					// shared-prefs file; a null descriptor is logged and skipped.
					migrateFileToSharedPrefs(dataMigrator.getDcpProtectionStore(), "dcp.only.protected.store");
					migrateFileToSharedPrefs(dataMigrator.getAnonymousCredentialsStore(),
							AnonymousAccountCredentials.ANONYMOUS_CREDENTIALS_NAMESPACE);
                    // Reached only when neither remote call threw; IOExceptions during copying are
                    // logged inside migrateFileToSharedPrefs and do not stop this confirmation.
                    dataMigrator.confirmDataMigrated();
				} catch (final RemoteException e) {
					MAPLog.e(TAG, "Data Migration failed because of an remote exception", e);
				} finally {
					Binder.restoreCallingIdentity(token);
					// In finally so it runs after success and after a RemoteException alike.
					doneUsingService();
				}
			}
		};
		dcpDataMigrator.run();
		MAPLog.i(TAG, "Finished DCP to SSO data migration");
	}

	private void populateCorPfmValues() {
		MAPLog.i(TAG, "Starting to fetch COR/PFM for the current primary account on upgrade");

		try {
			final String directedId = mAmznAcctMan.getDevicePrimaryAmazonAccount();
			// With no primary account there is nothing to fetch; the finally block still logs
			// completion.
			if (directedId == null) {
				return;
			}

			final CorPfmLogic corPfmLogic = CorPfmLogic.getInstance(mContext);
			corPfmLogic.fetchCorPfmIfNotSet(directedId);
		} finally {
			MAPLog.i(TAG, "Finished fetching COR/PFM for the current primary account on upgrade");
		}
	}

	private void enableNeededComponenetsForThisPlatform() {
		MAPLog.i(TAG, "Starting to enable unneeded manifest components");
		for (final PlatformToComponentMappings platformToCompMapping : COMPONENTS_CONSIDERED_FOR_ENABLING) {
		    if(platformToCompMapping.isComponentValidOnThisPlatform(mPlatform)) {
		        MAPLog.i(TAG, "Enable Component Class %s since it is needed on this platform", platformToCompMapping
                        .getComponentClass()
                        .getSimpleName());
		        commonSettingCompomentInManifest(platformToCompMapping.getComponentClass(), PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
		    }
		}
		MAPLog.i(TAG, "Finished to enable unneeded manifest components");
	}

	private void disableUnneededComponenetsForThisPlatform() {
		MAPLog.i(TAG, "Starting to disable unneeded manifest components");
		for (final PlatformToComponentMappings platformToCompMapping : COMPONENTS_CONSIDERED_FOR_DISABLING) {
			if (!platformToCompMapping.isComponentValidOnThisPlatform(mPlatform)) {
				MAPLog.i(TAG, "Disabling Component Class %s since it is not needed on this platform",
						platformToCompMapping.getComponentClass().getSimpleName());
				commonSettingCompomentInManifest(platformToCompMapping.getComponentClass(), PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
			}
		}
		MAPLog.i(TAG, "Finished to disable unneeded manifest components");
	}

	private void commonSettingCompomentInManifest(final Class<?> componentClassToModifySettings,
			final int setting) {
		PackageManager packageManager = mContext.getPackageManager();

		// The name uses this app's own package from mContext, so only this app's components
		// change; DONT_KILL_APP keeps the process running after the change.
		ComponentName componentName = new ComponentName(mContext, componentClassToModifySettings);
		packageManager.setComponentEnabledSetting(componentName, setting, PackageManager.DONT_KILL_APP);
	}

	/**
	 * Owns fileDesc: the finally block closes both streams and the descriptor on every path,
	 * including the null and failure cases. FileNotFoundException and IOException are logged and
	 * swallowed, so a failed copy can leave a partial prefs file.
	 */
	private void migrateFileToSharedPrefs(final ParcelFileDescriptor fileDesc, final String sharedPrefsName) {
		InputStream fileReader = null;
		FileOutputStream localPrefsFile = null;
		try {
			if (null == fileDesc) {
				MAPLog.i(TAG, String.format("No Shared pref fiel %s was migrated from dcp", sharedPrefsName));
				return;
			}
			fileReader = new FileInputStream(fileDesc.getFileDescriptor());

			final File sharedPrefsFile = getSharedPrefsFile(mContext, sharedPrefsName);
			// Opening the output this way truncates any existing file, so the migrated bytes
			// replace its content rather than append.
			localPrefsFile = new FileOutputStream(sharedPrefsFile);

			final byte[] buffer = new byte[BUFFER_SIZE];

			int read = 0;
			// read returns up to 1024 bytes; writing only read bytes keeps leftover buffer data
			// from a short last chunk out of the file.
			while (EOF != (read = fileReader.read(buffer))) {
				localPrefsFile.write(buffer, 0, read);
			}
		} catch (final FileNotFoundException e) {
			MAPLog.e(TAG, String.format("Transfering data failed because file %s was not found", sharedPrefsName), e);
		} catch (final IOException e) {
			MAPLog.e(TAG,
					String.format("Transfering data failed because there was an IOException while transfering %s",
							sharedPrefsName), e);
		} finally {
			StreamUtils.closeStream(localPrefsFile);
			StreamUtils.closeStream(fileReader);
			StreamUtils.closeParcelFileDescriptor(fileDesc);
		}
	}

	private File getSharedPrefsFile(final Context context, final String name) {
		// The MODE_PRIVATE mode from SharedPreferences refers to the following
		// path translation
		final String dataDir = context.getApplicationInfo().dataDir;
		// For example the name "dcp.only.protected.store" gives
		// dataDir/shared_prefs/dcp.only.protected.store.xml.
		final String relPath = String.format("shared_prefs/%s.xml", name);

		final File sharedPrefs = new File(dataDir, relPath);
		// A failed mkdirs is only logged and the File is still returned, so the caller's
		// FileOutputStream then throws FileNotFoundException, which it catches.
		if (!sharedPrefs.getParentFile().isDirectory() && !sharedPrefs.getParentFile().mkdirs()) {
			MAPLog.e(TAG, "Could not construct path for shared prefs file " + name);
		}

		return sharedPrefs;
	}

	/**
	 * Returns 0 when no task has stored a version yet.
	 */
	public static int getMAPVersion(final Context context) {
		final SharedPreferences mapVersionStore = getStore(context);
		return getCurrentMAPVersion(mapVersionStore);
	}

    private static int getCurrentMAPVersion(final SharedPreferences store) {
        return store.getInt("SSOVersion", 0);
    }

    static void setCurrentMAPVersion(final SharedPreferences store, final int version) {
        // commit writes synchronously; its boolean result is ignored, so a failed write leaves the
        // old version and the step runs again next time.
        store.edit().putInt("SSOVersion", version).commit();
    }

    /**
     * One file holds the version for all tasks and for getMAPVersion.
     */
    static SharedPreferences getStore(final Context context) {
        return context.getSharedPreferences("SSOInfo.config", Context.MODE_PRIVATE);
    }
}
