package com.amazon.identity.platform.migrator;

import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.amazon.dcp.framework.SSODataMigrator;

/**
 * The interface to provide access to limited data migration services.
 */
public final class PlatformSSODataMigrator {

    /**
     * {@link SSODataMigrator} is an internal DCP class that may or may not be present. When it's not
     * part of the image, the corresponding {@link PlatformSSODataMigrator} class should
     * behave gracefully and that's achieved by swapping {@link SSODataMigrator} with
     * {@link FakeSSODataMigrator}, or with null when the class cannot be linked.
     */
    private final SSODataMigrator mDataMigrator;

    private PlatformSSODataMigrator(final SSODataMigrator migrator) {
        mDataMigrator = migrator;
    }

    /**
     * The method that returns a {@link ParcelFileDescriptor} for a DCP protection store file.
     *
     * @return a {@link ParcelFileDescriptor} for a DCP protection store file
     * @throws RemoteException if the DCP framework call fails
     * @see ParcelFileDescriptor#close()
     */
    public ParcelFileDescriptor getDcpProtectionStore() throws RemoteException {
        // The caller owns the returned descriptor and should close it; the result is null when the
        // fake migrator is in use.
        return mDataMigrator == null ? null : mDataMigrator.getDcpProtectionStore();
    }

    /**
     * The method that returns a {@link ParcelFileDescriptor} for a DCP anonymous credentials file.
     *
     * @return a {@link ParcelFileDescriptor} for a DCP anonymous credentials file
     * @throws RemoteException if the DCP framework call fails
     * @see ParcelFileDescriptor#close()
     */
    public ParcelFileDescriptor getAnonymousCredentialsStore() throws RemoteException {
        return mDataMigrator == null ? null : mDataMigrator.getAnonymousCredentialsStore();
    }

    /**
     * Notifies DCP framework that data migration is complete
     *
     * @throws RemoteException if the DCP framework call fails
     */
    public void confirmDataMigrated() throws RemoteException {
        if (mDataMigrator != null) {
            mDataMigrator.confirmDataMigrated();
        }
    }

    /**
     * Wraps the binder in a DCP-backed migrator; if the DCP class cannot be used and any exception
     * is thrown, a FakeSSODataMigrator is used instead, so callers always get a non-null instance.
     * If the DCP class cannot be linked, no migrator is held and every call returns null or does nothing.
     */
    public static PlatformSSODataMigrator getInstance(final IBinder dataMigratorBinder) {
        PlatformSSODataMigrator result;
        try {
            // Throws when the SSODataMigrator class is absent from the image, which sends control
            // to the fallback below.
            final SSODataMigrator dataMigrator = SSODataMigrator.Stub.asInterface(dataMigratorBinder);
            result = new PlatformSSODataMigrator(dataMigrator);
        } catch (final Exception e) {
            // With the fake, both store getters return null and confirmDataMigrated does nothing,
            // so callers must handle a null descriptor.
            result = new PlatformSSODataMigrator(new FakeSSODataMigrator());
        } catch (final LinkageError e) {
            // The fake itself needs the missing type, so no migrator is held in this case.
            result = new PlatformSSODataMigrator(null);
        }
        return result;
    }

    /**
     * An implementation of {@link SSODataMigrator} that returns null for every call,
     * to be used when {@link SSODataMigrator} is not available in an image.
     */
    public static final class FakeSSODataMigrator implements SSODataMigrator {

        @Override
        public IBinder asBinder() {
            // No binder exists behind the fake, so null is the only value it can give.
            return null;
        }

        @Override
        public ParcelFileDescriptor getDcpProtectionStore() throws RemoteException {
            return null;
        }

        @Override
        public ParcelFileDescriptor getAnonymousCredentialsStore() throws RemoteException {
            return null;
        }

        @Override
        public void confirmDataMigrated() throws RemoteException {
            // do nothing
        }
    }

}
