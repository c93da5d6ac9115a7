/*
 * Tests KCPSDKLog as the output of com.DraroRa.Identity.Common.Log. The level set on Log decides
 * which messages reach the output. Those messages land in Robolectric's log under KCPSDKLog's
 * class name with any format arguments applied. PII-typed messages go to that tag with "[PII]"
 * appended, at DEBUG while PII filtering is on and at their own level once it is off. Log's output
 * and level are static, so the @After puts them back to null and Off.
 */
package com.amazon.identity.auth.device.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.DraroRa.Identity.Common.LogType;
import com.DraroRa.Identity.Common.SdkLogLevel;
import com.DraroRa.Identity.Common.SoftwareVersions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KCPSDKLogTest {

    private static final String TAG = KCPSDKLog.class.getName();
    private static final String PII_TAG = TAG + "[PII]";

    @After
    public void resetSdkLog() {
        com.DraroRa.Identity.Common.Log.setLogOutput(null);
        com.DraroRa.Identity.Common.Log.setLogLevel(SdkLogLevel.SdkLogLevelOff);
    }

    private static List<ShadowLog.LogItem> logs(String tag) {
        return ShadowLog.getLogsForTag(tag);
    }

    /**
     * At Warn, debug and info are dropped and warn and error pass with matching priorities. "warn
     * %s" with "two" becomes "warn two", while "100% error", given no arguments, comes out as
     * written.
     */
    @Test
    public void messagesAtOrAboveTheLevelReachTheOutputAndPiiIsFiltered() {
        KCPSDKLog output = new KCPSDKLog();
        com.DraroRa.Identity.Common.Log.setLogOutput(output);
        com.DraroRa.Identity.Common.Log.setLogLevel(SdkLogLevel.SdkLogLevelWarn);

        com.DraroRa.Identity.Common.Log.debug("debug %d", 1);
        com.DraroRa.Identity.Common.Log.info("info");
        com.DraroRa.Identity.Common.Log.warn("warn %s", "two");
        com.DraroRa.Identity.Common.Log.error("100% error");
        List<ShadowLog.LogItem> shown = logs(TAG);
        assertEquals(2, shown.size());
        assertEquals(Log.WARN, shown.get(0).type);
        assertEquals("warn two", shown.get(0).msg);
        assertEquals(Log.ERROR, shown.get(1).type);
        assertEquals("100% error", shown.get(1).msg);

        // Although logged as an error, a PII message appears at DEBUG while filtering is on.
        com.DraroRa.Identity.Common.Log.error(LogType.PIILogType, "user %s", "bob");
        assertEquals(Log.DEBUG, logs(PII_TAG).get(0).type);
        assertEquals("user bob", logs(PII_TAG).get(0).msg);

        // With filtering off, the PII message keeps ERROR; the plain tag still holds 2 entries, so
        // PII messages never land there.
        output.setShouldFilterPII(false);
        com.DraroRa.Identity.Common.Log.error(LogType.PIILogType, "user again");
        assertEquals(Log.ERROR, logs(PII_TAG).get(1).type);
        assertEquals(2, logs(TAG).size());
    }

    @Test
    public void offShowsNothingAndDebugShowsEverything() {
        com.DraroRa.Identity.Common.Log.setLogOutput(new KCPSDKLog());
        com.DraroRa.Identity.Common.Log.setLogLevel(SdkLogLevel.SdkLogLevelOff);
        com.DraroRa.Identity.Common.Log.error("error %s", "x");
        com.DraroRa.Identity.Common.Log.error(LogType.PIILogType, "pii");
        assertTrue(logs(TAG).isEmpty());
        assertTrue(logs(PII_TAG).isEmpty());

        com.DraroRa.Identity.Common.Log.setLogLevel(SdkLogLevel.SdkLogLevelDebug);
        com.DraroRa.Identity.Common.Log.debug("d");
        com.DraroRa.Identity.Common.Log.info("i");
        assertEquals(Log.DEBUG, logs(TAG).get(0).type);
        assertEquals(Log.INFO, logs(TAG).get(1).type);
    }

    @Test
    public void softwareVersionsKeepTheirNameValuePairs() {
        SoftwareVersions versions = new SoftwareVersions();
        assertTrue(versions.addVersion("os", "5.1"));
        assertTrue(versions.addVersion("app", "12"));
        SoftwareVersions copy = new SoftwareVersions(versions);
        versions.addVersion("later", "1");

        assertEquals(2, copy.getNumVersions());
        assertEquals("app", copy.getVersionName(1));
        assertEquals("12", copy.getVersionValue(1));
        assertEquals(3, versions.getNumVersions());
    }
}
