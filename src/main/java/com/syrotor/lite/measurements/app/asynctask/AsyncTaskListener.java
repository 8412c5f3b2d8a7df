package com.syrotor.lite.measurements.app.asynctask;

import android.os.AsyncTask;

/**
 * Listen for events related to async tasks.
 */
public interface AsyncTaskListener {

    /**
     * Called when an async task has started
     */
    void onTaskStarted(AsyncTask asyncTask);

    /**
     * Called when an async task has finished
     */
    void onTaskFinished(AsyncTask asyncTask);
}
