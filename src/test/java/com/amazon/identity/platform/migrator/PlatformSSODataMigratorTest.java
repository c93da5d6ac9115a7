/*
 * Checks that PlatformSSODataMigrator passes each of its three calls to a given SSODataMigrator
 * service, in the order they are made. It also checks that when the migrator is given null, or a
 * plain Binder, the two store getters return null and confirmDataMigrated returns without
 * throwing. A recording Stub lets the assertion see both which methods were reached and their
 * order.
 */
package com.amazon.identity.platform.migrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Binder;
import android.os.ParcelFileDescriptor;

import com.amazon.dcp.framework.SSODataMigrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlatformSSODataMigratorTest {

    @Test
    public void usesTheServiceWhenPresentAndFallsBackWhenAbsent() throws Exception {
        // Each stub method appends its own tag, so one list comparison checks both that every call
        // reached the service and that the calls kept their order.
        final List<String> calls = new ArrayList<>();
        SSODataMigrator.Stub service = new SSODataMigrator.Stub() {
            @Override
            public ParcelFileDescriptor getDcpProtectionStore() {
                calls.add("protection store");
                return null;
            }

            @Override
            public ParcelFileDescriptor getAnonymousCredentialsStore() {
                calls.add("credentials store");
                return null;
            }

            @Override
            public void confirmDataMigrated() {
                calls.add("confirmed");
            }
        };
        PlatformSSODataMigrator migrator = PlatformSSODataMigrator.getInstance(service);
        migrator.getDcpProtectionStore();
        migrator.getAnonymousCredentialsStore();
        migrator.confirmDataMigrated();
        assertEquals(List.of("protection store", "credentials store", "confirmed"), calls);

        // A null binder and a bare Binder that implements none of the service's methods both take
        // the fallback path. confirmDataMigrated has no result, so the only check on it is that it
        // does not throw.
        for (PlatformSSODataMigrator absent : new PlatformSSODataMigrator[] {
                PlatformSSODataMigrator.getInstance(null),
                PlatformSSODataMigrator.getInstance(new Binder())}) {
            assertNull(absent.getDcpProtectionStore());
            assertNull(absent.getAnonymousCredentialsStore());
            absent.confirmDataMigrated();
        }
    }
}
