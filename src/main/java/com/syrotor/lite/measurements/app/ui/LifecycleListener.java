/*
 * UiMonitor fires these to its own listener group when its count of started activities leaves zero
 * or returns to it.
 */
package com.syrotor.lite.measurements.app.ui;

/**
 * Told when the app comes to the foreground (one of its activities started) and when it goes to
 * the background (none is started any more).
 */
public interface LifecycleListener {
    void onForeground();

    void onBackground();
}
