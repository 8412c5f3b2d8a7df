/*
 * Crash listener that registers with the app state's crash event source when it is built. On each
 * crash it flattens the throwable into string frames and builds a fatal Java CrashReport with a
 * fresh random id and the crashing thread. It then decorates the report, enqueues it in the
 * lifecycle queue and forces a send. The order matters: the report is already queued when the send
 * starts.
 */
package com.syrotor.lite.report.crash;

import com.syrotor.lite.events.sender.EventReporter;
import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.measurements.app.crash.CrashEventListener;
import com.syrotor.lite.measurements.sources.MeasurementsSource;
import com.syrotor.lite.report.BaseSensor;
import com.syrotor.lite.report.crash.base.CrashReport;
import com.syrotor.lite.system.SystemServices;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Turns each crash into a Java crash report, kept in the queue before the crash goes on, and asks
 * for a forced send.
 */
public final class CrashSensor extends BaseSensor implements CrashEventListener {
    private final EventReporter reporter;

    public CrashSensor(AppState appState, SystemServices system, MeasurementsSource source, EventReporter reporter) {
        super(appState, system, source);
        this.reporter = reporter;
        // Registering in the constructor makes the sensor live as soon as it exists.
        registerListener(appState.getCrashEventSource());
    }

    @Override
    public void onCrash(long threadId, Throwable error) {
        ArrayList<String> frames = new ArrayList<>();
        // The first entry is the throwable's own toString, with its type and message, ahead of the
        // frames.
        frames.add(error.toString());
        for (StackTraceElement element : error.getStackTrace()) {
            // Each frame becomes file;class;method;line;native, e.g.
            // Foo.java;com.a.Foo;run;42;false. String concatenation prints a missing file name as
            // null.
            frames.add(element.getFileName() + ";" + element.getClassName() + ";" + element.getMethodName() + ";" + element.getLineNumber() + ";" + element.isNativeMethod());
        }
        // Java crashes from this path are always marked fatal, and each gets a new random UUID as
        // its report id.
        CrashReport report = new CrashReport(frames, measurements, appState, true, UUID.randomUUID().toString(), findThread(threadId));
        decorate(report);
        // Queued before forceSend, so the forced send has this report to deliver.
        system.getLifecycle().enqueue(report);
        reporter.forceSend(true);
    }

    /**
     * Scans the live threads in a linear pass. It returns null when none has the id, and the
     * report then carries no thread name.
     */
    private static Thread findThread(long threadId) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getId() == threadId) {
                return thread;
            }
        }
        return null;
    }
}
