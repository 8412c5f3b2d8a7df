/*
 * Writes a marker naming the task class each time an AsyncTask starts or finishes. The events come
 * from the app's AsyncTask event registry.
 */
package com.syrotor.lite.report.markers;

import android.os.AsyncTask;

import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.measurements.app.asynctask.AsyncTaskListener;
import com.syrotor.lite.system.SystemServices;

public class AsyncTaskSensor extends BaseSensor implements AsyncTaskListener {
    @Override
    public final void onTaskStarted(final AsyncTask asyncTask) {
        // Uses the runtime class name, so an anonymous task appears under its generated name, such
        // as Outer$1.
        logEvent(String.format("AsyncTask %s started", asyncTask.getClass().getName()));
    }

    @Override
    public final void onTaskFinished(final AsyncTask asyncTask) {
        logEvent(String.format("AsyncTask %s ended", asyncTask.getClass().getName()));
    }

    public AsyncTaskSensor(SystemServices systemServices, AppState appState) {
        super(systemServices);
        // If the registry is null, subscribe skips it and this sensor writes no markers.
        subscribe(appState.getAsyncTaskEvents());
    }
}
