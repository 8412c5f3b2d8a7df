/*
 * Turns the progress monitor's two callbacks into progress events. A bar shown too long becomes
 * kind progress_bar with no message, and a window becomes progress_window with its title as the
 * name. Both go through queue, which attaches recent markers, decorates the event and enqueues it.
 */
package com.syrotor.lite.report.progress;

import android.widget.ProgressBar;

import com.syrotor.javascript.DiagnosticsUtils;
import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.measurements.app.progress.ProgressBarMonitor;
import com.syrotor.lite.measurements.app.progress.ProgressListener;
import com.syrotor.lite.measurements.sources.MeasurementsSource;
import com.syrotor.lite.report.BaseSensor;
import com.syrotor.lite.system.SystemServices;

/**
 * Listens to the progress monitor and queues a progress event for each progress bar or progress
 * window that was shown too long.
 */
public final class ProgressSensor extends BaseSensor implements ProgressListener {

    public ProgressSensor(AppState appState, SystemServices system, MeasurementsSource source, ProgressBarMonitor monitor) {
        super(appState, system, source);
        registerListener(monitor);
    }

    @Override
    public void onProgressVisibleTooLong(ProgressBar progressBar, String name, long ms, String activityName) {
        queue(new ProgressEvent("progress_bar", name, null, ms, activityName, appState, measurements));
    }

    @Override
    public void onProgressShown(long ms, String title, String message, String activityName) {
        queue(new ProgressEvent("progress_window", title, message, ms, activityName, appState, measurements));
    }

    /**
     * The order matters: markers (from one hour, 3600000 ms, before now) and decoration must be
     * set before enqueue, because enqueue turns the event into JSON on the spot and keeps only
     * that.
     */
    private void queue(ProgressEvent event) {
        event.setRecords(system.getModules().getMarkerStore().findMarkers(-1, Long.valueOf(DiagnosticsUtils.nowMillis() - 3600000)));
        decorate(event);
        system.getLifecycle().enqueue(event);
    }
}
