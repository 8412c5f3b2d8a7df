/*
 * Single callback through which listeners learn which zone the app is now in.
 */
package com.syrotor.lite.measurements.app.ui;

/**
 * Told when the app starts or stops a zone; a stopped zone is the empty one.
 */
public interface ZoneListener {
    void onZoneChanged(String zone);
}
