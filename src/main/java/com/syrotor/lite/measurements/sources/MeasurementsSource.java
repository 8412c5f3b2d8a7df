package com.syrotor.lite.measurements.sources;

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
}
