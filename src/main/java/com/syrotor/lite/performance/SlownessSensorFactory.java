/*
 * Supplies SlownessSensor instances through the SensorProvider interface. It keeps the services,
 * measurements source and app state passed in and hands them to each new sensor. The sensor is
 * always reported as supported, and as enabled only when the slowness_sensor setting is true.
 */
package com.syrotor.lite.performance;

import com.syrotor.lite.measurements.sources.MeasurementsSource;
import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.report.Event;
import com.syrotor.lite.report.SensorProvider;
import com.syrotor.lite.system.SystemServices;

public final class SlownessSensorFactory implements SensorProvider {
    private final SystemServices system;
    private final MeasurementsSource measurements;
    private final AppState appState;

    public SlownessSensorFactory(SystemServices system,
                                 MeasurementsSource measurements,
                                 AppState appState) {
        this.system = system;
        this.measurements = measurements;
        this.appState = appState;
    }

    @Override
    public final String getSensorClassName() {
        return SlownessSensor.class.getName();
    }

    @Override
    public final boolean isSupported() {
        return true;
    }

    @Override
    public final boolean isEnabled() {
        return system.getSettings().getBoolean("slowness_sensor");
    }

    @Override
    public final Event createSensor() {
        // Each call builds a new sensor, whose constructor registers listeners and a transport
        // handler.
        return new SlownessSensor(appState, system, measurements);
    }
}
