/*
 * Checks that UnhandledException.onException picks its behavior from the build type. On a "user"
 * build it only logs the exception's message under the caller's tag. On any other build it
 * rethrows: a checked exception is wrapped as the cause of a RuntimeException, and an unchecked
 * one is thrown as it is. The chosen policy is cached in a static field, so that field is cleared
 * before each change of build type.
 */
package com.amazon.bueller;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UnhandledExceptionTest {

    /**
     * The policy is taken from the build once per process; each case here starts a new one.
     */
    @After
    public void forgetThePolicy() {
        // Nulling the private static sInstance by reflection makes the next onException read the
        // build type again.
        ReflectionHelpers.setStaticField(UnhandledException.class, "sInstance", null);
    }

    @Test
    public void aUserBuildLogsAndAnyOtherBuildRethrows() {
        IOException checked = new IOException("disk full");
        IllegalStateException unchecked = new IllegalStateException("bad state");

        // @After runs only once the whole test is over, so the cache is cleared by hand before
        // each build type this test sets.
        forgetThePolicy();
        ShadowBuild.setType("user");
        UnhandledException.onException("Caller", checked);
        assertTrue(ShadowLog.getLogsForTag("Caller").get(0).msg.contains("disk full"));

        forgetThePolicy();
        ShadowBuild.setType("userdebug");
        try {
            UnhandledException.onException("Caller", checked);
            fail();
        } catch (RuntimeException e) {
            assertSame(checked, e.getCause());
        }
        // No reset here, because the userdebug policy chosen by the call above is still in force.
        try {
            UnhandledException.onException("Caller", unchecked);
            fail();
        } catch (RuntimeException e) {
            assertSame(unchecked, e);
        }
    }
}
