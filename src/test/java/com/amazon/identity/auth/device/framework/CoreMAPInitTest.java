/*
 * Checks that CoreMAPInit.getInstance hands back one instance per application and that calling
 * initialize twice initialises once. Exactly one entry is logged under MAPInit's tag. Under
 * CoreMAPInit's tag, the entry at index 1 is an ERROR reporting the components as already
 * initialised, so at least one entry from the first call precedes it.
 */
package com.amazon.identity.auth.device.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.util.Log;

import com.amazon.identity.auth.device.api.MAPInit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CoreMAPInitTest {

    @Test
    public void initialisesTheSdkOnce() {
        CoreMAPInit init = CoreMAPInit.getInstance(RuntimeEnvironment.getApplication());
        assertSame(init, CoreMAPInit.getInstance(RuntimeEnvironment.getApplication()));

        init.initialize();
        init.initialize();

        assertEquals(1, ShadowLog.getLogsForTag(MAPInit.class.getName()).size());
        ShadowLog.LogItem error = ShadowLog.getLogsForTag(CoreMAPInit.class.getName()).get(1);
        assertEquals(Log.ERROR, error.type);
        assertEquals("MAP Components already initalized", error.msg);
    }
}
