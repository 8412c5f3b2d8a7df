/*
 * Runs on the reporter's executor. It turns a bug name and its stack frames into a BugEvent,
 * attaches recent markers, decorates the event and enqueues it on the lifecycle. Any Throwable is
 * swallowed, so a failure drops the bug silently.
 */
package com.syrotor.lite.events.sender;

import com.syrotor.javascript.DiagnosticsUtils;
import com.syrotor.lite.system.logging.LogLevel;

import java.util.ArrayList;
import java.util.Iterator;

final class BugTask implements Runnable {
    private String bugname;
    private EventReporter reporter;
    private ArrayList stack;

    BugTask(EventReporter reporter, String bugname, ArrayList stack) {
        this.reporter = reporter;
        this.bugname = bugname;
        this.stack = stack;
    }

    @Override
    public final void run() {
        try {
            ArrayList<String> stackInfo = new ArrayList<>();
            ArrayList<StackTraceElement> stackElements = this.stack;
            if (stackElements != null) {
                Iterator<StackTraceElement> it = this.stack.iterator();
                while (it.hasNext()) {
                    StackTraceElement element = it.next();
                    // Each frame becomes one semicolon-joined string, for example
                    // Main.java;com.app.Main;run;42;false. A null stack gives an empty list.
                    stackInfo.add(element.getFileName() + ";" + element.getClassName() + ";" + element.getMethodName() + ";" + element.getLineNumber() + ";" + element.isNativeMethod());
                }
            }
            BugEvent event = new BugEvent(this.bugname, stackInfo, this.reporter.measurements, this.reporter.appState);
            // Attaches the markers of the last hour, 3600000 ms back from now.
            event.setRecords(this.reporter.system.getModules().getMarkerStore().findMarkers(-1, Long.valueOf(DiagnosticsUtils.nowMillis() - 3600000)));
            this.reporter.decorate(event);
            this.reporter.system.getLifecycle().enqueue(event);
            this.reporter.system.getLogger().log(this.reporter.tag, LogLevel.Debug, "Sent Bug event to queue " + event.toJson(false));
        } catch (Throwable th) {
        }
    }
}
