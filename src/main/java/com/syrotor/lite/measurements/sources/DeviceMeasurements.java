package com.syrotor.lite.measurements.sources;

import android.content.Context;

import com.syrotor.lite.measurements.location.LocationProvider;
import com.syrotor.lite.measurements.location.LocationSource;
import com.syrotor.lite.system.SystemServices;

/**
 * The engine's device measurements.
 */
public final class DeviceMeasurements implements MeasurementsSource {
    private final LocationSource location;

    public DeviceMeasurements(SystemServices system, Context context) {
        this.location = new LocationSource(system, context);
    }

    @Override
    public LocationProvider getLocationProvider() {
        return location;
    }
}
