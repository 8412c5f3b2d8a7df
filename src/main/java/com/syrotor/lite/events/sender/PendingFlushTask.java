/*
 * Executor task for flushQueue that calls appState.flushPending.
 */
package com.syrotor.lite.events.sender;

final class PendingFlushTask implements Runnable {
    private EventReporter reporter;

    PendingFlushTask(EventReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public final void run() {
        this.reporter.appState.flushPending();
    }
}
