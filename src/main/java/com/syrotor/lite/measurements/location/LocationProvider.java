package com.syrotor.lite.measurements.location;

import android.location.Location;

/**
 * The device's location for reports, rounded; null when none may or can be given.
 */
public interface LocationProvider {
    /**
     * May ask the device for a fresh fix, which later calls see.
     */
    Location getLocation();

    /**
     * Only reads the fixes the device already has.
     */
    Location getLastKnownLocation();
}
