// Stand-in for Firebase Performance Monitoring (com.google.firebase.perf): not Google's library.
// Traces are kept in memory for the running Application, where a test reads them; nothing is sent.
package com.google.firebase.perf;

import com.google.firebase.FirebaseApp;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;
import java.util.List;

public class FirebasePerformance {
    private static FirebasePerformance instance;
    private final FirebaseApp app;
    private final List<Trace> traces = new ArrayList<>();

    private FirebasePerformance(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebasePerformance getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) instance = new FirebasePerformance(app);
        return instance;
    }

    public static Trace startTrace(String traceName) {
        Trace trace = getInstance().newTrace(traceName);
        trace.start();
        return trace;
    }

    public Trace newTrace(String traceName) {
        Trace trace = new Trace(traceName);
        synchronized (traces) {
            traces.add(trace);
        }
        return trace;
    }

    /** Test hook (not in Google's API): every trace made so far, oldest first. */
    public List<Trace> getTraces() {
        synchronized (traces) {
            return new ArrayList<>(traces);
        }
    }
}
