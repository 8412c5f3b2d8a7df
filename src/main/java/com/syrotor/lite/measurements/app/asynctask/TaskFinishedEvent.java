/*
 * Delivers one finished AsyncTask to an AsyncTaskListener's onTaskFinished; TrackedRunnable fires
 * it after the task's work returns or throws.
 */
package com.syrotor.lite.measurements.app.asynctask;

import android.os.AsyncTask;

import com.syrotor.lite.threading.EventConsumer;

final class TaskFinishedEvent implements EventConsumer {

    private AsyncTask task;

    TaskFinishedEvent(TrackingExecutor trackingExecutor, AsyncTask asyncTask) {
        task = asyncTask;
    }

    // implements EventConsumer
    @Override
    public final void consume(Object consumer) {
        ((AsyncTaskListener) consumer).onTaskFinished(task);
    }
}
