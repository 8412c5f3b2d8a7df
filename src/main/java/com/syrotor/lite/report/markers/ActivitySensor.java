/*
 * Writes markers for activity starts and for resumes that do not directly follow a start. Key,
 * touch, create, pause and stop callbacks do nothing. currentActivity remembers the last started
 * activity so that its paired resume is skipped once.
 */
package com.syrotor.lite.report.markers;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.measurements.app.activity.ActivityListener;
import com.syrotor.lite.measurements.sources.MeasurementsSource;
import com.syrotor.lite.measurements.device.Orientation;
import com.syrotor.lite.system.SystemServices;

public class ActivitySensor extends BaseSensor implements ActivityListener {
    private String currentActivity;
    private final MeasurementsSource orientationSource;

    @Override
    public final void onKeyEvent(KeyEvent keyEvent) {
    }

    @Override
    public final void onTouchEvent(MotionEvent motionEvent) {
    }

    @Override
    public final void onActivityCreated(final Activity activity) {
    }

    @Override
    public final void onActivityStarted(final String activityName) {
        // The orientation is read when the activity starts. Any value other than LANDSCAPE is
        // logged as portrait.
        logEvent(String.format("Activity %s started (orientation: %s)", activityName, orientationSource.getDisplayState().getOrientation() == Orientation.LANDSCAPE ? "landscape" : "portrait"));
        this.currentActivity = activityName;
    }

    @Override
    public final void onActivityPaused(String activityName) {
    }

    @Override
    public final void onActivityStopped(String activityName) {
    }

    @Override
    public final void onActivityResumed(String activityName) {
        // The first resume right after a start is not logged separately
        if (activityName.equals(this.currentActivity)) {
            // Clearing means only one resume is skipped. For example, start A then resume A logs
            // nothing, but a later resume of A logs "Activity A resumed".
            this.currentActivity = null;
        } else {
            logEvent(String.format("Activity %s resumed", activityName));
        }
    }

    /**
     * Registers with the activity monitor. If that registry is null, subscribe skips it and no
     * markers are written.
     */
    public ActivitySensor(SystemServices systemServices, AppState appState, MeasurementsSource orientationSource) {
        super(systemServices);
        this.orientationSource = orientationSource;
        subscribe(appState.getActivityMonitor());
    }
}
