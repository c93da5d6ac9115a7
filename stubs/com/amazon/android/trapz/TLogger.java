/*
 * Stand-in for the device maker's trace logging (com.amazon.android.trapz), which the device's
 * firmware provides and these machines lack. Each trace event is written to android.util.Log as
 * "component/trace extra...".
 */
package com.amazon.android.trapz;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes the trace events of one component.
 */
public class TLogger {
    private static final String TAG = "Trapz";

    private final String mComponent;
    /**
     * Trace names by id.
     */
    private final List<String> mTraces = new ArrayList<String>();

    TLogger(String component) {
        mComponent = component;
    }

    /**
     * Returns the id of the named trace, the same one for every call with that name.
     */
    public synchronized int getTraceId(String name) {
        int id = mTraces.indexOf(name);
        if (id < 0) {
            id = mTraces.size();
            mTraces.add(name);
        }
        return id;
    }

    public void h(int traceId) {
        log(traceId, "");
    }

    public void h(int traceId, int extra1, int extra2, int extra3, int extra4) {
        log(traceId, " " + extra1 + " " + extra2 + " " + extra3 + " " + extra4);
    }

    public void l(int traceId, int extra1, int extra2, int extra3, int extra4, String text) {
        log(traceId, " " + extra1 + " " + extra2 + " " + extra3 + " " + extra4 + " " + text);
    }

    private synchronized void log(int traceId, String extras) {
        String trace = traceId >= 0 && traceId < mTraces.size()
                ? mTraces.get(traceId) : String.valueOf(traceId);
        Log.d(TAG, mComponent + "/" + trace + extras);
    }
}
