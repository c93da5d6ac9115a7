/*
 * Checks the delays RetryDelayHelper hands out per retry number, for the default helper, a
 * customized one and a builder-made helper with no delay cap, including where the exponent and the
 * delay stop growing.
 */
package com.amazon.bueller.launcher.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RetryDelayHelperTest {

    @Test
    public void delaysDoubleFromTheBaseAndTheFirstRetryIsImmediateByDefault() {
        RetryDelayHelper helper = RetryDelayHelper.getDefault();
        assertEquals(0L, helper.getDelayMs(0));
        assertEquals(0L, helper.getDelayMs(1));
        // The default values fit a 5 ms base times (2^(n−1) − 1): retry 2 gives 5 × 1 = 5, retry 3
        // gives 5 × 3 = 15, and retries 0 and 1 both come out as 0.
        assertEquals(5L, helper.getDelayMs(2));
        assertEquals(15L, helper.getDelayMs(3));

        RetryDelayHelper custom = RetryDelayHelper.getCustomizedForMB(3, 100L);
        // Without the immediate first retry the pattern is not shifted: 100 × (2^1 − 1) = 100 and
        // 100 × (2^2 − 1) = 300.
        assertEquals(100L, custom.getDelayMs(1));
        assertEquals(300L, custom.getDelayMs(2));
    }

    @Test
    public void theExponentAndTheDelayAreCapped() {
        // With 3 as the first argument, retry 9 is computed like retry 3: 100 × (2^3 − 1) = 700.
        assertEquals(700L, RetryDelayHelper.getCustomizedForMB(3, 100L).getDelayMs(9));
        // For the default helper, retry 14 is held to its 30000 ms maximum.
        assertEquals(30000L, RetryDelayHelper.getDefault().getDelayMs(14));

        RetryDelayHelper uncapped = new RetryDelayHelper.Builder().maxRetry(40).baseTimeout(1L)
                .maxTimeout(Long.MAX_VALUE).firstRetryImmediate(false).build();
        // Even with maxRetry 40 and a maxTimeout of Long.MAX_VALUE, the exponent stops at 30, so a
        // 1 ms base gives 2^30 − 1.
        assertEquals((1L << 30) - 1, uncapped.getDelayMs(40));
    }
}
