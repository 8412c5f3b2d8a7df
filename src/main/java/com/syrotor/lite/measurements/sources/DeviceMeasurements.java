package com.syrotor.lite.measurements.sources;

import android.app.Application;
import android.content.Context;

import com.syrotor.lite.measurements.device.DeviceMetadataCollector;
import com.syrotor.lite.measurements.device.DeviceMetadataProvider;
import com.syrotor.lite.measurements.location.LocationProvider;
import com.syrotor.lite.measurements.location.LocationSource;
import com.syrotor.lite.system.SystemServices;

/**
 * The engine's device measurements.
 */
public final class DeviceMeasurements implements MeasurementsSource {
    private final SystemServices system;
    private final Context context;
    private final LocationSource location;
    private final DeviceMetadataCollector device;

    public DeviceMeasurements(SystemServices system, Context context) {
        this.system = system;
        this.context = context;
        this.location = new LocationSource(system, context);
        this.device = new DeviceMetadataCollector(context, system);
    }

    @Override
    public DeviceMetadataProvider getDisplayState() {
        return device;
    }

    /**
     * Touches are seen through the activity windows, which the app's Application lets the SDK
     * follow.
     */
    @Override
    public boolean isScrollTrackingSupported() {
        return context instanceof Application;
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
