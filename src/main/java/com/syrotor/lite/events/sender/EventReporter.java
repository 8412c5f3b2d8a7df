/*
 * Entry point for reporting exceptions, bugs, timers and script events. Most calls wrap their work
 * in a task for one single-thread executor, so those tasks run one at a time in the order
 * submitted. Each built event gets the last hour of markers, is decorated and is enqueued on the
 * lifecycle. sendJavascript, sendJavascriptStack and reportStack do this on the calling thread,
 * and forceSend starts its own thread.
 */
package com.syrotor.lite.events.sender;

import com.syrotor.javascript.DiagnosticsUtils;
import com.syrotor.lite.report.BaseSensor;
import com.syrotor.lite.report.Event;
import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.measurements.sources.MeasurementsSource;
import com.syrotor.lite.system.SystemServices;
import com.syrotor.lite.system.logging.LogLevel;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class EventReporter extends BaseSensor implements Event {
    /**
     * Single-thread executor, so the queued tasks run in submission order.
     */
    private Executor executor;
    /**
     * Wall-clock ms of the last accepted forceSend; it stays 0 until the first one.
     */
    private long lastForceSend;
    /**
     * Log tag that the tasks in this package read.
     */
    final String tag;

    public EventReporter(AppState appState, SystemServices core, MeasurementsSource source) {
        super(appState, core, source);
        this.tag = EventReporter.class.getName();
        this.executor = Executors.newSingleThreadExecutor();
    }

    public void reportThrowable(Throwable e) {
        try {
            // ExceptionTask reads the stack, class name and message later, on the executor thread.
            // A rejected submit is dropped.
            this.executor.execute(new ExceptionTask(this, e));
        } catch (Exception ex) {
        }
    }

    public void reportStack(String tag, String message, StackTraceElement[] stack) {
        // Runs on the calling thread, not the executor.
        sendException(stack, tag, message);
    }

    public void sendTimer(String timer_name, int elapsed_ms, int timeout, String URL) {
        try {
            this.executor.execute(new TimerTask(this, timer_name, elapsed_ms, timeout, URL));
        } catch (Throwable e) {
        }
    }

    public void sendEvent(String stacktrace) {
        // Unlike most other submits, a rejection here is not caught and reaches the caller.
        this.executor.execute(new JavascriptStackTask(this, stacktrace));
    }

    public void sendJavascript(String message) {
        try {
            JavascriptEvent jsEvent = new JavascriptEvent(message, null, this.measurements, this.appState);
            // attach the records of the last hour
            jsEvent.setRecords(this.system.getModules().getMarkerStore().findMarkers(-1, Long.valueOf(DiagnosticsUtils.nowMillis() - 3600000)));
            decorate(jsEvent);
            // toJson runs before enqueue, so a failure while building the JSON drops the event.
            this.system.getLogger().log(this.tag, LogLevel.Debug, "Sent Javascript event to queue " + jsEvent.toJson(false));
            this.system.getLifecycle().enqueue(jsEvent);
        } catch (Throwable e) {
        }
    }

    /**
     * Runs the task on the executor, after the events submitted before it.
     */
    public void execute(Runnable task) {
        this.executor.execute(task);
    }

    public boolean checkSent(String fileName, String connectionId) {
        return this.appState.getScriptTracker().isSent(fileName, connectionId);
    }

    public void recordJavascript(String jsEventString) {
        this.appState.getScriptTracker().add(jsEventString);
    }

    public void addMarker(String message, ArrayList frames) {
        // Markers saved here can later be picked up by findMarkers when events are built.
        this.system.getModules().getMarkerStore().save(frames, message, -1L);
    }

    public void sendPending() {
        // Calls appState.sendQueued on the executor, after any tasks already submitted.
        this.executor.execute(new PendingSendTask(this));
    }

    public void flush() {
        // Runs on the calling thread, unlike flushQueue, which goes through the executor.
        this.appState.getScriptTracker().flushEntries();
    }

    public void flushQueue() {
        this.executor.execute(new PendingFlushTask(this));
    }

    public void sendJavascriptLater(String jsEventString) {
        this.executor.execute(new JavascriptSendTask(this, jsEventString));
    }

    /**
     * lastForceSend starts at 0, so the first call always goes ahead. The send runs on its own
     * thread, so it does not wait behind tasks queued on the executor. Returns false when the send
     * was skipped.
     */
    public boolean forceSend(boolean useBeacon) {
        long now = System.currentTimeMillis();
        // a forced send is allowed at most once every ten minutes
        if (now - this.lastForceSend < 600000) {
            // The gap is logged in whole minutes; for example, 250000 ms since the last send logs
            // 4.
            this.system.getLogger().write(LogLevel.Basic, "Cannot perform force send because last send occurred " + ((now - this.lastForceSend) / 1000 / 60) + " minutes ago");
            return false;
        }
        // Stamped before the thread starts, so a send that fails still blocks retries for ten
        // minutes.
        this.lastForceSend = now;
        new Thread(new ForceSendTask(this, useBeacon)).start();
        return true;
    }

    public void handleUncaught(Throwable e, Thread t) {
        try {
            // Failures in the crash handler are swallowed, so handling an uncaught exception
            // cannot throw again.
            this.appState.getCrashHandler().onUncaughtException(e, t);
        } catch (Throwable handleError) {
        }
    }

    public void sendJavascriptStack(String jsString, ArrayList stacktrace) {
        try {
            // Same steps as sendJavascript, but the event carries the given stack frames.
            JavascriptEvent jsEvent = new JavascriptEvent(jsString, stacktrace, this.measurements, this.appState);
            jsEvent.setRecords(this.system.getModules().getMarkerStore().findMarkers(-1, Long.valueOf(DiagnosticsUtils.nowMillis() - 3600000)));
            decorate(jsEvent);
            this.system.getLogger().log(this.tag, LogLevel.Debug, "Sent Javascript event to queue " + jsEvent.toJson(false));
            this.system.getLifecycle().enqueue(jsEvent);
        } catch (Throwable e) {
        }
    }

    public void sendBug(String message, ArrayList stack) {
        try {
            this.executor.execute(new BugTask(this, message, stack));
        } catch (Throwable e) {
        }
    }

    /**
     * Called both by reportStack on the caller's thread and by ExceptionTask on the executor
     * thread.
     */
    void sendException(StackTraceElement[] stack, String tag, String message) {
        try {
            ArrayList<String> stackInfo = new ArrayList<>();
            // A null stack is treated as empty, so the event still goes out with no frames.
            for (StackTraceElement element : stack != null ? stack : new StackTraceElement[0]) {
                stackInfo.add(element.getFileName() + ";" + element.getClassName() + ";" + element.getMethodName() + ";" + element.getLineNumber() + ";" + element.isNativeMethod());
            }
            ExceptionEvent event = new ExceptionEvent(stackInfo, message, tag, this.measurements, this.appState);
            event.setRecords(this.system.getModules().getMarkerStore().findMarkers(-1, Long.valueOf(DiagnosticsUtils.nowMillis() - 3600000)));
            decorate(event);
            this.system.getLogger().log(this.tag, LogLevel.Debug, "Sent Exception event to queue " + event.toJson(false));
            this.system.getLifecycle().enqueue(event);
        } catch (Throwable e) {
        }
    }
}
