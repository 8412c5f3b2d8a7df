package com.syrotor.lite.measurements.sources;

/**
 * What the engine measures of the device, for sensors and reports.
 */
public interface MeasurementsSource {
}
