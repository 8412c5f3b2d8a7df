/*
 * Wraps each command given to TrackingExecutor, firing a started event before the command and a
 * finished event after it.
 */
package com.syrotor.lite.measurements.app.asynctask;

import android.os.AsyncTask;

final class TrackedRunnable implements Runnable {

    private TrackingExecutor executor;
    private Runnable delegate;

    TrackedRunnable(TrackingExecutor trackingExecutor, Runnable command) {
        executor = trackingExecutor;
        delegate = command;
    }

    // implements Runnable
    @Override
    public final void run() {
        // The task is looked up on the worker thread; a command that has no AsyncTask enclosing
        // instance runs with no events.
        AsyncTask task = executor.extractTask(delegate);
        try {
            if (task != null) {
                executor.hook.fire(new TaskStartedEvent(executor, task));
            }
            delegate.run();
        } finally {
            // The finished event fires even when the delegate throws, and the exception still
            // propagates.
            if (task != null) {
                executor.hook.fire(new TaskFinishedEvent(executor, task));
            }
        }
    }
}
