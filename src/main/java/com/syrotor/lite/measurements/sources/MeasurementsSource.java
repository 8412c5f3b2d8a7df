package com.syrotor.lite.measurements.sources;

import com.syrotor.lite.measurements.device.DeviceMetadataProvider;
import com.syrotor.lite.measurements.location.LocationProvider;

/**
 * What the engine measures of the device, for sensors and reports.
 */
public interface MeasurementsSource {
    LocationProvider getLocationProvider();

    /** Main-thread messages are traced. */
    boolean isTracingEnabled();

    /** The main thread's stack is sampled during messages. */
    boolean isProfilingEnabled();

    /** The screen's state, such as its orientation. */
    DeviceMetadataProvider getDisplayState();

    /** The user's scrolling can be followed. */
    boolean isScrollTrackingSupported();
}
