/*
 * Stand-in for the device framework's SSODataMigrator service interface, through which the SSO
 * component hands its stores over. There is no such service on these machines: Stub.asInterface
 * gives the service object when it lives in this process (a Stub subclass), and throws otherwise.
 */
package com.amazon.dcp.framework;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public interface SSODataMigrator extends IInterface {

    ParcelFileDescriptor getDcpProtectionStore() throws RemoteException;

    ParcelFileDescriptor getAnonymousCredentialsStore() throws RemoteException;

    void confirmDataMigrated() throws RemoteException;

    abstract class Stub extends Binder implements SSODataMigrator {
        private static final String DESCRIPTOR = "com.amazon.dcp.framework.SSODataMigrator";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static SSODataMigrator asInterface(IBinder binder) {
            IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
            if (!(local instanceof SSODataMigrator)) {
                throw new IllegalStateException("No data migration service behind " + binder);
            }
            return (SSODataMigrator) local;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
