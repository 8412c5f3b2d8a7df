package com.syrotor.lite.measurements.app.progress;

import android.widget.ProgressBar;

/**
 * Interface - handler for a callback object used for notification about
 * {@link ProgressBarMonitor}'s event of progress bar alert generation.
 *
 */
public interface ProgressListener {
    /**
     * Called when particular progress bar is visible too long.
     *
     * @param progressBar Progress bar instance itself.
     * @param name Name of the progress bar.
     * @param ms Number of milliseconds of the progress bar is visible.
     * @param activityName - the name of the activity, which trigger that
     *                       event
     */
    void onProgressVisibleTooLong(ProgressBar progressBar,
                                  String name,
                                  long ms,
                                  String activityName);

    /**
     * Called when ProgressBar appears and does not disappear for a long time. Can be
     * a message dialog or activity indicator.
     * 
     * @param ms Period of time in milliseconds.
     * @param title Alert title.
     * @param message Alert message.
     * @param activityName - the name of the activity, which trigger that
     *                       event
     */
    void onProgressShown(long ms, 
                         String title, 
                         String message,
                         String activityName);
}
