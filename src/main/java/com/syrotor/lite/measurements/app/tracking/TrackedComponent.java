package com.syrotor.lite.measurements.app.tracking;

/**
 * Marks SDK code that runs the app's own work: main-thread samples whose SDK frames name it still
 * count as the app's.
 */
public interface TrackedComponent {
}
