/*
 * A bridge task that sends a script error, named together with its stack, as one event, at most
 * once for each name and stack the reporter has already seen.
 */
package com.syrotor.javascript;

import com.syrotor.lite.engine.Engine;
import com.syrotor.lite.events.sender.EventReporter;

/**
 * Reports a script error, named "function(line:column)", with its stack, as a javascript event.
 */
final class ReportJsErrorTask implements Runnable {
    private final String name;
    private final String stack;
    private final Runnable delegate;
    ReportJsErrorTask(String name, String stack, Runnable delegate) {
        this.name = name;
        this.stack = stack;
        this.delegate = delegate;
    }

    @Override
    public void run() {
        EventReporter reporter = Engine.getInstance().getAgent().getEventReporter();
        // a script error already reported is not reported again: it is recorded as it is checked,
        // so that a repeat on another bridge thread finds it
        boolean repeated;
        synchronized (ReportJsErrorTask.class) {
            repeated = reporter.checkSent(name, stack);
            if (!repeated) {
                reporter.recordJavascript(name + "\n" + stack);
            }
        }
        if (!repeated) {
            // Sending happens outside the lock, so other bridge threads' checks do not wait on the
            // send.
            reporter.sendEvent(name + "\n" + stack);
        }
        // The delegate runs whether or not the error was a repeat.
        delegate.run();
    }
}
