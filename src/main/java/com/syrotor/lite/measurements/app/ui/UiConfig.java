/*
 * A static volatile flag that UiMonitor writes and that any thread can read without a lock.
 */
package com.syrotor.lite.measurements.app.ui;

/**
 * Whether the app was in the foreground when the UI monitor last saw an activity start or stop.
 */
public final class UiConfig {
    /**
     * Set true on every activity start, and false only when the last started activity stops.
     */
    public static volatile boolean inForeground;

    private UiConfig() {
    }
}
