/*
 * Runs a FramerateTest session on a plain view with method tracing off and records two frames at
 * least 40 ms apart. It then checks the report logged under the "FramerateTest" tag: the frame
 * count is 2, the longest frame is at least 40 ms, and the session is no longer active.
 */
package com.amazon.bueller.launcher.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FramerateTestTest {

    @Test
    public void measuresTheFramesBetweenStartAndReport() throws Exception {
        FramerateTest framerate = new FramerateTest();
        framerate.start(new View(RuntimeEnvironment.getApplication()),
                FramerateTest.MethodTrace.NONE, false, false);
        framerate.update();
        // The sleep between the two updates makes the gap between them at least 40 ms.
        Thread.sleep(40);
        framerate.update();
        framerate.report();

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FramerateTest");
        // The report writes at least two log lines: the counts are in the second to last line and
        // the longest frames are in the last.
        String report = logs.get(logs.size() - 2).msg;
        assertTrue(report, report.contains("num_frames=2 num_slow_frames="));
        Matcher frames = Pattern.compile("longest frames \\(ms\\): (\\d+) (\\d+),")
                .matcher(logs.get(logs.size() - 1).msg);
        assertTrue(frames.find());
        assertTrue(Integer.parseInt(frames.group(1)) >= 40);
        assertFalse(framerate.isActive());
    }
}
