/*
 * Executor task for EventReporter.sendEvent that passes a stack trace string to appState.onEvent.
 */
package com.syrotor.lite.events.sender;

final class JavascriptStackTask implements Runnable {
    private EventReporter reporter;
    private String stacktrace;

    JavascriptStackTask(EventReporter reporter, String stacktrace) {
        this.reporter = reporter;
        this.stacktrace = stacktrace;
    }

    @Override
    public final void run() {
        this.reporter.appState.onEvent(this.stacktrace);
    }
}
