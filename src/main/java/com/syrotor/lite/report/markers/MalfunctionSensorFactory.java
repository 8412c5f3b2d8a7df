/*
 * Provides MalfunctionSensor as a SensorProvider. It is always supported, is enabled by the
 * malfunction_automatic_marker_sensor setting, and builds a new sensor on each call from the
 * system services alone.
 */
package com.syrotor.lite.report.markers;

import com.syrotor.lite.measurements.sources.MeasurementsSource;
import com.syrotor.lite.report.Event;
import com.syrotor.lite.report.SensorProvider;
import com.syrotor.lite.system.SystemServices;

public final class MalfunctionSensorFactory implements SensorProvider {
    private final SystemServices system;

    @Override
    public final boolean isSupported() {
        return true;
    }

    @Override
    public final boolean isEnabled() {
        return system.getSettings().getBoolean("malfunction_automatic_marker_sensor");
    }

    @Override
    public final String getSensorClassName() {
        return MalfunctionSensor.class.getName();
    }

    @Override
    public final Event createSensor() {
        // Each new sensor registers itself with the lifecycle, so two calls would write two
        // markers for each fatal event.
        return new MalfunctionSensor(system);
    }

    public MalfunctionSensorFactory(SystemServices systemServices, MeasurementsSource measurementsSource) {
        this.system = systemServices;
    }
}
