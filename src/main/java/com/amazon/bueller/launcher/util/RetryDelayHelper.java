package com.amazon.bueller.launcher.util;

import android.util.Log;

/*
    A helper class to get retry delay time in exponential fashion.
    The delay is "(2^retryCount - 1) * base timeout", and is capped by the "max timeout"
 */
public class RetryDelayHelper {

    private static final String TAG = RetryDelayHelper.class.getSimpleName();
    /**
     * Upper limit for maxRetry; 1 << 30 still fits in an int.
     */
    private static final int MAX_RETRY_LIMIT = 30;
    /**
     * Default exponent cap; with a 5 ms base the factor 8191 gives 40955 ms, which the 30 s
     * maximum then cuts to 30000.
     */
    private static final int MAX_RETRY_COUNT = 13;
    private static final long TIMEOUT_ERROR_BASE_MS = 5L; // 5ms
    private static final long TIMEOUT_ERROR_MAX_MS = 30000L; // 30 seconds

    private final long mBaseTimeout;
    private final long mMaxTimeout;
    private final int mMaxRetry;
    private final boolean mFirstRetryImmediate;

    private RetryDelayHelper(Builder b) {

        mBaseTimeout = b.mBaseTimeout;
        mMaxTimeout = b.mMaxTimeout;
        mMaxRetry = b.mMaxRetry;
        mFirstRetryImmediate = b.mFirstRetryImmediate;

    }

    public long getDelayMs(int retryCount) {

        long delayMs;

        // A count of zero or less is logged and yields no delay instead of throwing.
        if (retryCount <= 0) {
            // first request is always immediate
            Exception e = new IllegalArgumentException("Delay can only be computed if you are retrying."
                    + " So retryCount has to start at 1.");
            Log.e(TAG, e.getMessage(), e);
            delayMs = 0L;
        } else {
            // With the first retry immediate, retry 1 gives 0 ms and retry 3 gives (2^2-1)*5 = 15
            // ms under the defaults.
            if (mFirstRetryImmediate) {
                // subtract one from retryCount so the first retry gets no delay
                --retryCount;
            }

            int multiplicationFactor;
            if (retryCount >= mMaxRetry) {
                // cap the exponent at mMaxRetry so the shift cannot overflow
                multiplicationFactor = (1 << mMaxRetry) - 1;
            } else {
                // shifting with brackets after minus a 1 means to do 2 ^ retryCount - 1
                multiplicationFactor =  (1 << retryCount) - 1;
            }

            // The int factor widens to long here; the result is then capped by mMaxTimeout.
            long delayedTimeoutWithoutJitter = multiplicationFactor * mBaseTimeout;
            delayMs = Math.min(delayedTimeoutWithoutJitter, mMaxTimeout);
        }
        return delayMs;
    }

    /** Returns a retry delay helper configured with the default settings. */
    public static RetryDelayHelper getDefault() {
        final Builder builder = new Builder();
        return builder.build();
    }

    /*
     * @param maxRetryCount - At most how many retries(exclusive) will this retry helper allow
     *                        In other words, 0 to maxRetryCount are legal retry counts
     * @param baseTimeout - What's the timeout of a retry. This is the multipler in the
     *                      exponential back off.
     * @return RetryDelayHelper object whose delay for a retry is (2^retryCount - 1) * baseTimeout
     */
    public static RetryDelayHelper getCustomizedForMB(int maxRetryCount, long baseTimeout) {
        Builder builder = new Builder();
        // Custom helpers delay the very first retry, e.g. base 100 gives 100, 300 and 700 ms for
        // retries 1 to 3, still capped at the default 30 s.
        builder.maxRetry(maxRetryCount).firstRetryImmediate(false).baseTimeout(baseTimeout);
        return builder.build();
    }



    public static class Builder {
        private long mBaseTimeout = TIMEOUT_ERROR_BASE_MS;
        private long mMaxTimeout = TIMEOUT_ERROR_MAX_MS;
        private int mMaxRetry = MAX_RETRY_COUNT;
        private boolean mFirstRetryImmediate = true;

        // timeout of a base retry (two base retries will result in 3x of the base retry time)
        public Builder baseTimeout(long baseTimeout) {
            mBaseTimeout = baseTimeout;
            return this;
        }

        public Builder maxTimeout(long maxTimeout) {
            mMaxTimeout = maxTimeout;
            return this;
        }

        // The maximum number of retries is limited so the exponential factor
        // (1 << maxRetry) cannot overflow an int.
        public Builder maxRetry(int maxRetry) {

            // Larger values are clamped to 30 and logged rather than rejected; negative values
            // pass unchecked.
            if (maxRetry > MAX_RETRY_LIMIT) {
                Exception e = new IllegalArgumentException("Max retry is too big. A limit of 30 is enforced.");
                Log.e(TAG, e.getMessage(), e);
                mMaxRetry = MAX_RETRY_LIMIT;
            } else {
                mMaxRetry = maxRetry;
            }

            return this;
        }

        // Sometimes we don't want the first retry to be immediate. Other times we do.
        public Builder firstRetryImmediate(boolean immediate) {
            mFirstRetryImmediate = immediate;
            return this;
        }

        public RetryDelayHelper build() {
            return new RetryDelayHelper(this);
        }
    }
}
