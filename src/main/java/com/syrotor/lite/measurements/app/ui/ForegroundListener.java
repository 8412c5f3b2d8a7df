/*
 * UiMonitor's ForegroundMonitor calls onResume on every activity resume and onPause on every
 * pause.
 */
package com.syrotor.lite.measurements.app.ui;

/**
 * Told when an activity of the app is resumed and when it is paused.
 */
public interface ForegroundListener {
    void onResume();

    void onPause();
}
