/*
 * Checks the Utils helpers: digit extraction, clamping, hour-and-minute duration strings built
 * from the application's resources, and CSV output. CSV output is tested both as a single row
 * appended to a StringBuffer and as a whole file written to the app's files directory. The file is
 * written through a RowDataProvider that can decline an item.
 */
package com.amazon.bueller.launcher.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void digitsAndClamp() {
        // Every non-digit, spaces and punctuation included, is dropped, and null input gives null
        // rather than an empty string.
        assertEquals("5551234567", Utils.getOnlyDigits("(555) 123-4567"));
        assertNull(Utils.getOnlyDigits(null));

        // Bounds are inclusive, and a value outside them is pulled to the nearer bound.
        assertEquals(0, Utils.clamp(-3, 0, 10));
        assertEquals(7, Utils.clamp(7, 0, 10));
        assertEquals(10, Utils.clamp(12, 0, 10));
    }

    @Test
    public void durationsInHoursAndMinutes() {
        Context context = RuntimeEnvironment.getApplication();
        // The minute count is split into hours and minutes with singular or plural units; 150
        // becomes 2 hrs 30 mins, a zero hour part is left out, and 0 minutes yields null.
        assertEquals("1 hr 1 min", Utils.getDurationString(61, context));
        assertEquals("2 hrs 30 mins", Utils.getDurationString(150, context));
        assertEquals("45 mins", Utils.getDurationString(45, context));
        assertNull(Utils.getDurationString(0, context));
    }

    @Test
    public void csvQuotesSpecialItemsAndTheFileSkipsEmptyRows() throws Exception {
        StringBuffer row = new StringBuffer();
        Utils.writeCsvData(row, new String[] {"plain", "a,b", "say \"hi\"", "one\r\ntwo", "x\ny"});
        // Items are joined by a comma and a space. An item holding a comma, a quote or a line
        // break is wrapped in quotes, inner quotes are doubled, and CR and LF become the
        // two-character text \r and \n.
        assertEquals("plain, \"a,b\", \"say \"\"hi\"\"\", \"one\\r\\ntwo\", \"x\\ny\"", row.toString());

        Context context = RuntimeEnvironment.getApplication();
        // The header is written first, then one line per item; when the provider returns null
        // (here for "skip"), no line is written at all.
        Utils.saveCsvFile(context, "rows.csv", new String[] {"name", "count"},
                Arrays.asList("a", "skip", "b"), new Utils.RowDataProvider<String>() {
                    @Override
                    public String[] getRowData(String item) {
                        return "skip".equals(item) ? null : new String[] {item, "1"};
                    }
                });
        // The file is created under the context's files directory with the given name.
        File file = new File(context.getFilesDir(), "rows.csv");
        assertEquals(Arrays.asList("name, count", "a, 1", "b, 1"),
                Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
    }
}
