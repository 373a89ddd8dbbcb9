// Stand-in for Firebase Performance Monitoring (com.google.firebase.perf.metrics): not Google's
// library. A named span of time, measured on the device's clock and kept in memory.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;

public class Trace {
    private final String name;
    private long startMillis = -1;
    private long stopMillis = -1;

    public Trace(String name) {
        this.name = name;
    }

    public synchronized void start() {
        if (startMillis < 0) startMillis = SystemClock.elapsedRealtime();
    }

    /** A trace that was never started, or is already stopped, stays as it is. */
    public synchronized void stop() {
        if (startMillis >= 0 && stopMillis < 0) stopMillis = SystemClock.elapsedRealtime();
    }

    /** Test hook (not in Google's API). */
    public String getName() {
        return name;
    }

    /** Test hook (not in Google's API): the measured milliseconds, or -1 while running or unstarted. */
    public synchronized long getDurationMillis() {
        return stopMillis < 0 ? -1 : stopMillis - startMillis;
    }
}
