/*
 * Delivers one AsyncTask to an AsyncTaskListener's onTaskStarted; TrackedRunnable fires it just
 * before the task's work runs.
 */
package com.syrotor.lite.measurements.app.asynctask;

import android.os.AsyncTask;

import com.syrotor.lite.threading.EventConsumer;

final class TaskStartedEvent implements EventConsumer {

    private AsyncTask task;

    TaskStartedEvent(TrackingExecutor trackingExecutor, AsyncTask asyncTask) {
        task = asyncTask;
    }

    // implements EventConsumer
    @Override
    public final void consume(Object consumer) {
        ((AsyncTaskListener) consumer).onTaskStarted(task);
    }
}
