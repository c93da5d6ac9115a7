package com.amazon.bueller.launcher.util;

import android.os.Debug;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.PriorityQueue;

/**
 * Standalone helper class that can measure the framerate
 * of a fullscreen View, tracking methods if desired.
 * Is capable of tracking method calls if desired (will slow down the app).
 * Currently it finds invocations of GC with a logcat monitor to correlate
 * with stutter in the framerate.
 * <p/>
 * Acts as a timer from start() to report(); calling update() in between does
 * the work for that frame, and adds it to the cumulative total.
 * <p/>
 * Usage:
 * <pre>
 * {@code
 * mFramerate = new FramerateTest();
 * // wait until the scene is set, then:
 * mFramerate.start(view, MethodTrace.NONE, false, false);
 * // do some work here:
 * mFramerate.update();
 * // while there is work to do:
 * // do some work here, then:
 * mFramerate.update();
 * // after the work is done:
 * mFramerate.report();
 * }
 * </pre>
 */
public class FramerateTest {

    /**
     * 23 ms; frames longer than this count as slow in the report.
     */
    private static final float DEFAULT_SLOW_FRAME_THRESHOLD = 23f;  // max duration in millis that is
    // considered a slow frame
    private static final int DEFAULT_LONG_FRAMES_TO_TRACK = 10;     // track n longest frame times
    private static final String TAG = "FramerateTest";
    private final float mSlowFrameThreshold;
    /**
     * Shared across instances so that each run's trace and CSV file names are distinct within the
     * process.
     */
    private static int sReportCounter = 0;
    private final int mLongFramesToTrack;
    // state variables
    private boolean mIsStarted = false;
    private MethodTrace mMethodTrace = MethodTrace.NONE;
    private boolean mUseVsyncTime = false;
    private boolean mEnableLogcatMonitor = false;
    private View mView;
    // tracking variables
    private double mStartTime = 0;
    private double mCurrentTime = 0;
    /**
     * Min-heap holding the largest frame times seen; its head is the smallest of them and is the
     * one replaced.
     */
    private PriorityQueue<Integer> mLongestFrames;
    private List<FrameData> mFrames;
    private int mNumberOfSlowFrames = 0;
    private LogcatMonitor mLogcatMonitor;
    private final ViewTreeObserver.OnGlobalLayoutListener mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Log.i(TAG, "Measure and Layout occurred at frame " +
                    String.valueOf(mFrames.size() - 1) + " " + mCurrentTime + " ms");
        }
    };

    /**
     * Constructs a framerate timer with default values.
     */
    public FramerateTest() {
        this(DEFAULT_SLOW_FRAME_THRESHOLD,
                DEFAULT_LONG_FRAMES_TO_TRACK);
    }

    /**
     * Constructs a framerate timer with specified values.
     *
     * @param slowFrameThreshold  max duration in millis that is considered a slow frame
     * @param longFramesToTrack   track n longest frame times
     */
    public FramerateTest(float slowFrameThreshold, int longFramesToTrack) {
        mSlowFrameThreshold = slowFrameThreshold;
        mLongFramesToTrack = longFramesToTrack;
    }

    private static long currentVsyncNanos() {
        return FrameTime.getNanos();
    }

    private double currentTime() {
        // Both branches give seconds; vsync time is in nanoseconds and wall time in milliseconds.
        return mUseVsyncTime ? currentVsyncNanos() / 1.0e9 : System.currentTimeMillis() / 1.0e3;
    }

    public boolean isActive() {
        return mIsStarted;
    }

    /**
     * Begin tracking framerate times.
     *
     * @param enableLogcatMonitor enable logcat monitoring
     */
    public void start(View view, MethodTrace method,
                      boolean enableLogcatMonitor, boolean measureAndLayout) {
        // A second start call before report is ignored.
        if (!mIsStarted) {
            sReportCounter++;
            mIsStarted = true;
            mMethodTrace = method;
            mEnableLogcatMonitor = enableLogcatMonitor;
            mView = view;

            if (measureAndLayout) {
                mView.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
            }

            mNumberOfSlowFrames = 0;
            // Reset on every start; FRAME mode switches it back to wall-clock time below.
            mUseVsyncTime = true;
            mLongestFrames = new PriorityQueue<>(mLongFramesToTrack);
            mFrames = new ArrayList<>();
            if (mEnableLogcatMonitor) {
                mLogcatMonitor = new LogcatMonitor();
                try {
                    mLogcatMonitor.start();
                    // sleep so the monitor can get set up
                    Thread.sleep(1000);
                    mLogcatMonitor.resetFrame(); // get rid of the first call
                } catch (Exception e) {
                    Log.e(TAG, "Failed to start logcat monitor: " + e.getMessage());
                }
            }
            switch (mMethodTrace) {
                case NONE:
                    break;
                case SINGLE:
                    // Single trace with a 100 MB buffer.
                    Debug.startMethodTracing(TAG + sReportCounter,
                            100 * 1024 * 1024);
                    break;
                case FRAME:
                    mUseVsyncTime = false;
                    Debug.startMethodTracing(TAG + "_" + sReportCounter + "_0000");
                    break;
                default:
                    break;
            }

            // start timing only after method-tracing is active
            mStartTime = currentTime();
            mCurrentTime = mStartTime;
        }
    }

    /**
     * Update timing. Call this at the end of each frame.
     */
    public void update() {
        if (mIsStarted) {

            // Never true after start, because start sets mStartTime from currentTime; kept as a
            // guard for a zero start time.
            if (mUseVsyncTime && 0 == mStartTime) {
                mStartTime = currentTime();
                mCurrentTime = mStartTime;
            } else {

                if (mMethodTrace == MethodTrace.FRAME) {
                    Debug.stopMethodTracing();
                }

                double elapsedTime = currentTime() - mCurrentTime;

                // Seconds to whole milliseconds, truncated; 0.0169 s gives 16.
                int frameTime = (int)(1000f * elapsedTime);
                String frameLog = "";
                if (mEnableLogcatMonitor && mLogcatMonitor != null) {
                    frameLog = mLogcatMonitor.resetFrame();
                }

                // currentTime is read again here, so the total includes the time spent on this
                // bookkeeping.
                mFrames.add(new FrameData(frameTime, currentTime() - mStartTime, frameLog));

                if (mLongestFrames.size() < mLongFramesToTrack) {
                    mLongestFrames.add(frameTime);
                } else if (frameTime > mLongestFrames.peek()) {
                    mLongestFrames.poll();
                    mLongestFrames.add(frameTime);
                }

                if (frameTime > mSlowFrameThreshold) {
                    Log.i(TAG, "DROPPED FRAME (" + String.valueOf(mFrames.size() - 1) + ") " +
                            frameTime + " ms");
                    mNumberOfSlowFrames++;
                }

                if (mMethodTrace == MethodTrace.FRAME) {
                    // Start a new trace file per frame, named with the frame number
                    Debug.startMethodTracing(TAG + "_" + String.format("%d_%04d", sReportCounter, mFrames.size()));
                }

                // Taken after the new trace starts, so tracing setup is not charged to the next
                // frame.
                mCurrentTime = currentTime();
            }
        }
    }

    /**
     * Report aggregate timing information to logcat based on all frames so far.
     */
    public void report() {
        if (mIsStarted) {
            if (mMethodTrace != MethodTrace.NONE) {
                Debug.stopMethodTracing();
            }
            if (mEnableLogcatMonitor && mLogcatMonitor != null) {
                try {
                    mLogcatMonitor.interrupt();
                    mLogcatMonitor.join();
                    mLogcatMonitor = null;
                } catch (Exception e) {
                    Log.e(TAG, "Failed to join logcat monitor: " + e.getMessage());
                }
            }

            // build longest frame time string
            List<Integer> longestFrames = new ArrayList<>(mLongestFrames);
            Collections.sort(longestFrames);
            Collections.reverse(longestFrames);

            String frameTimesString = "";
            float frameTimesAvg = 0f;
            for (int i = 0; i < longestFrames.size(); i++) {
                frameTimesString += longestFrames.get(i);
                if (i != longestFrames.size() - 1) {
                    frameTimesString += " ";
                }
                frameTimesAvg += longestFrames.get(i);
            }
            // With no frames this divides 0 by 0 and gives NaN; avg_fps below also divides by zero
            // time.
            frameTimesAvg /= longestFrames.size();

            double totalTime = (mCurrentTime - mStartTime);
            Log.e(TAG, String.format("Report %d gc time=%f num_frames=%d num_slow_frames=%d avg_fps=%f",
                    sReportCounter, totalTime, mFrames.size(), mNumberOfSlowFrames, mFrames.size() / totalTime));

            String frameTimesMessage = String.format(Locale.US, "%d longest frames (ms): %s, Avg: %.1f",
                    mLongFramesToTrack, frameTimesString, frameTimesAvg);
            String slowFramesMessage = String.format(Locale.US, "Num slow frames (> %d ms): %d",
                    (int)mSlowFrameThreshold, mNumberOfSlowFrames);

            Log.e(TAG, String.format("gc %s, %s", frameTimesMessage, slowFramesMessage));

            if (mMethodTrace == MethodTrace.FRAME) {
                // Write out to CSV
                String fileName = TAG + "_" + sReportCounter + ".csv";
                // Needs external storage write permission; a failure is only logged.
                File file = new File(Environment.getExternalStorageDirectory(), fileName);
                try {
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    FileWriter writer = new FileWriter(file, false);
                    try {
                        int counter = 0;
                        for (FrameData frame : mFrames) {
                            writer.append(frame.printCsv(counter++));
                        }
                    } finally {
                        writer.close();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Couldn't write " + fileName + ": " + e.getMessage());
                }
            }

            // reset state
            mView.getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
            mView = null;
            // mLongestFrames is not cleared here; start replaces it with a new queue.
            mFrames.clear();
            mEnableLogcatMonitor = false;
            mMethodTrace = MethodTrace.NONE;
            mIsStarted = false;
        }
    }

    /**
     * Enum to specify how method tracing should be done (if at all)
     */
    public enum MethodTrace {
        NONE,
        SINGLE,
        FRAME
    }

    /**
     * Stores information about 1 frame.
     */
    private class FrameData {
        public final long frameTimeMilliseconds;
        public final double totalTimeSeconds;
        public final String logcatGC;

        public FrameData(long frameTimeMilliseconds, double totalTimeSeconds, String logcatGC) {
            this.frameTimeMilliseconds = frameTimeMilliseconds;
            this.totalTimeSeconds = totalTimeSeconds;
            this.logcatGC = logcatGC;
        }

        public String printCsv(int index) {
            return String.format(Locale.US, "%d, %d, %.2f, %s\n",
                    index, frameTimeMilliseconds, totalTimeSeconds, logcatGC);
        }
    }

    /**
     * Helper thread class that collects logs using logcat.
     * Intended for use in tracking GCs and building a list of them for
     * correlation with the frame log and determination
     * of slow frames.
     *
     * Usage:
     * <pre>
     * {@code
     * LogcatMonitor monitor = new LogcatMonitor();
     * monitor.start();
     *
     * // do stuff here...
     *
     * monitor.resetFrame();
     *
     * // do more stuff here...
     *
     * String frameString = monitor.resetFrame();
     * monitor.interrupt();
     * try {
     * monitor.join();
     * }
     * catch (InterruptedException ex) {
     * }
     * monitor = null;
     * Log.i(frameString);
     * }
     * </pre>
     */
    private class LogcatMonitor extends Thread {
        /**
         * StringBuffer because the monitor thread appends while the caller's thread reads and
         * clears.
         */
        private final StringBuffer mFrameLog = new StringBuffer();

        @Override
        public void run() {
            Process process = null;
            BufferedReader reader = null;
            try {
                // Runs logcat as a child process; the process is destroyed when the thread
                // stops.
                process = Runtime.getRuntime().exec("logcat");

                reader =
                        new BufferedReader(new InputStreamReader(process.getInputStream()),
                                10240);
                // readLine blocks, so interrupt takes effect only once a further line arrives or
                // the stream ends.
                while (!isInterrupted()) {
                    String line = reader.readLine();
                    if (line == null) break;
                    if (line.contains("GC_")) {
                        // filter by tag
                        mFrameLog.append(line);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Logcat monitor exception: " + e.getMessage());
            } finally {
                if (process != null) {
                    process.destroy();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Failed to close logcat reader: " + e.getMessage());
                    }
                }
            }
        }

        /**
         * Clears the buffer that contains the frame log, and returns the
         * old log
         *
         * @return the frame log as a String
         */
        public String resetFrame() {
            // Read and clear happen under the buffer's lock, so no line is appended between them.
            synchronized (mFrameLog) {
                String result = mFrameLog.toString();
                mFrameLog.delete(0, mFrameLog.length());
                return result;
            }
        }
    }
}
