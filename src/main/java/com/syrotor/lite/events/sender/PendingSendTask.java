/*
 * Executor task for sendPending that calls appState.sendQueued.
 */
package com.syrotor.lite.events.sender;

final class PendingSendTask implements Runnable {
    private EventReporter reporter;

    PendingSendTask(EventReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public final void run() {
        this.reporter.appState.sendQueued();
    }
}
