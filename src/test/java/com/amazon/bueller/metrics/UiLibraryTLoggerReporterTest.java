/*
 * Checks that a begin call and an end call of UiLibraryTLoggerReporter for the carousel draw trace
 * each reach the trace logger as one line under the "Trapz" tag.
 */
package com.amazon.bueller.metrics;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UiLibraryTLoggerReporterTest {

    @Test
    public void beginAndEndReachTheTraceLogger() {
        int draw = UiLibraryTLoggerReporter.TLOG_TRACE_ID_CAROUSELVIEW_DRAW;
        UiLibraryTLoggerReporter.logTrapzBeginDuration(draw, 7);
        UiLibraryTLoggerReporter.logTrapzEndDuration(draw, 7, "done");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Trapz");
        assertEquals(2, logs.size());
        // Each line has the trace name and the id passed in, then a flag that is 1 for begin and 0
        // for end; the end line also appends its extra text.
        assertEquals("LauncherUiLibrary/CarouselDraw 7 1 0 0", logs.get(0).msg);
        assertEquals("LauncherUiLibrary/CarouselDraw 7 0 0 0 done", logs.get(1).msg);
    }
}
