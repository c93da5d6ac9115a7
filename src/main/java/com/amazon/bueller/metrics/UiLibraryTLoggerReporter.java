/*
 * Sends trace events for launcher UI work to one TLogger created for "LauncherUiLibrary". Trace
 * ids are looked up by name once, when the class loads, and kept as public constants; callers pass
 * one of them to a point event or to a begin and end pair that brackets a duration. Begin calls
 * pass the start marker and end calls pass the end marker as the third argument. The overloads
 * that take a string call TLOG.l instead of TLOG.h and pass that string last.
 */
package com.amazon.bueller.metrics;

import com.amazon.android.trapz.TLogger;
import com.amazon.android.trapz.TLoggerFactory;

/**
 *
 * Launcher Metrics Class to Log TrapzEvents
 *
 */
public final class UiLibraryTLoggerReporter {

    // enable Debugging
    public static final boolean ENABLE_DEBUG_LOGGING = false;

    // TLoggerFactory Instance
    public static final TLogger TLOG = TLoggerFactory.getLogger("LauncherUiLibrary");

    /**
     * Static trace IDs for all the Launcher Trapz events
     */
    public static final int TLOG_TRACE_ID_CAROUSELVIEW_POSITION_VIEWS = TLOG.getTraceId("CarouselPositionViews");
    /**
     * Each id is resolved once during class initialization, so callers only pass the stored int.
     */
    public static final int TLOG_TRACE_ID_CAROUSELVIEW_SETSELECTION = TLOG.getTraceId("CarouselSetSelection");
    public static final int TLOG_TRACE_ID_CAROUSELVIEW_DRAW = TLOG.getTraceId("CarouselDraw");
    public static final int TLOG_TRACE_ID_MINIDETAILSVIEW_DRAW = TLOG.getTraceId("MiniDetailsViewDraw");
    public static final int TLOG_TRACE_ID_MINIDETAILSVIEW_POSITION_VIEWS = TLOG.getTraceId("MiniDetailsViewPositionViews");
    public static final int TLOG_TRACE_ID_MINIDETAILSMANAGER_CONFIGURE = TLOG.getTraceId("MiniDetailsManagerConfigure");
    public static final int TLOG_TRACE_ID_CAROUSELITEM_CREATEVIEW = TLOG.getTraceId("CarouselItemCreateView");
    public static final int TLOG_TRACE_ID_SICS_CACHING_POLICY_UPDATE = TLOG.getTraceId("SicsCachingPolicyUpdate");
    public static final int TLOG_TRACE_SICS_LOAD_REQUEST = TLOG.getTraceId("SicsLoadRequest");
    public static final int TLOG_TRACE_SICS_PRELOAD_REQUEST = TLOG.getTraceId("SicsPreloadRequest");
    public static final int TLOG_TRACE_SICS_REQUEST = TLOG.getTraceId("SicsRequest");

    /**
     * LogEvent Types
     */
    private static final int TLOG_TRACE_EXTRA_END = 0;
    /**
     * Start and end markers let a matching begin and end call with the same trace id mark the two
     * ends of a duration.
     */
    private static final int TLOG_TRACE_EXTRA_START = 1;


    // Trapz Events
    public static void logTrapzEvent(final int traceId) {
        TLOG.h(traceId);
    }

    public static void logTrapzEvent(final int traceId, final int extraData) {
        // Sends the same arguments as logTrapzEndDuration(traceId, extraData), end marker
        // included.
        TLOG.h(traceId, extraData, TLOG_TRACE_EXTRA_END, 0, 0);
    }

    public static void logTrapzBeginDuration(final int traceId) {
        // Begins the duration with extra data 0, so it pairs with the single-argument end call.
        UiLibraryTLoggerReporter.logTrapzBeginDuration(traceId, 0);
    }

    public static void logTrapzBeginDuration(final int traceId, final int extraData) {
        TLOG.h(traceId, extraData, TLOG_TRACE_EXTRA_START, 0, 0);
    }

    public static void logTrapzBeginDuration(final int traceId, final int extraData, final String extraString) {
        // Same start marker as the int-only overload, with the string added as the last argument.
        TLOG.l(traceId, extraData, TLOG_TRACE_EXTRA_START, 0, 0, extraString);
    }

    public static void logTrapzEndDuration(final int traceId) {
        UiLibraryTLoggerReporter.logTrapzEndDuration(traceId, 0);
    }

    public static void logTrapzEndDuration(final int traceId, final int extraData) {
        // Uses the end marker and zeroes for the remaining ints, mirroring the begin call.
        TLOG.h(traceId, extraData, TLOG_TRACE_EXTRA_END, 0, 0);
    }

    public static void logTrapzEndDuration(final int traceId, final int extraData, final String extraString) {
        TLOG.l(traceId, extraData, TLOG_TRACE_EXTRA_END, 0, 0, extraString);
    }
}
