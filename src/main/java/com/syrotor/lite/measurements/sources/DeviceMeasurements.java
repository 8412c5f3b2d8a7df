package com.syrotor.lite.measurements.sources;

import android.content.Context;

import com.syrotor.lite.measurements.location.LocationProvider;
import com.syrotor.lite.measurements.location.LocationSource;
import com.syrotor.lite.system.SystemServices;

/**
 * The engine's device measurements.
 */
public final class DeviceMeasurements implements MeasurementsSource {
    private final SystemServices system;
    private final LocationSource location;

    public DeviceMeasurements(SystemServices system, Context context) {
        this.system = system;
        this.location = new LocationSource(system, context);
    }

    /**
     * True until the message monitor finds that interception does not work.
     */
    @Override
    public boolean isTracingEnabled() {
        return !system.getSettings().getBoolean("interception_is_disabled");
    }

    @Override
    public boolean isProfilingEnabled() {
        return system.getSettings().getBoolean("activate_stacktrace_polling");
    }

    @Override
    public LocationProvider getLocationProvider() {
        return location;
    }
}
