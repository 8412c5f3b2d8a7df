/*
 * Provides BackgroundCpuSensor as a SensorProvider. It is always reported as supported and is
 * enabled by the background_cpu_sensor setting. Each createSensor call builds a new sensor from
 * the stored app state, services and measurements.
 */
package com.syrotor.lite.report.cpu;

import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.measurements.sources.MeasurementsSource;
import com.syrotor.lite.report.Event;
import com.syrotor.lite.report.SensorProvider;
import com.syrotor.lite.system.SystemServices;

public final class BackgroundCpuSensorFactory implements SensorProvider {
    private final AppState appState;
    private final SystemServices system;
    private final MeasurementsSource measurements;

    @Override
    public final boolean isSupported() {
        return true;
    }

    @Override
    public final String getSensorClassName() {
        // The name returned is the setting key, not a class name as the marker providers return.
        return "background_cpu_sensor";
    }

    @Override
    public final boolean isEnabled() {
        return system.getSettings().getBoolean("background_cpu_sensor");
    }

    @Override
    public final Event createSensor() {
        // Every new sensor registers its own listeners and creates its own executors, so each call
        // starts another independent sensor.
        return new BackgroundCpuSensor(appState, system, measurements);
    }

    public BackgroundCpuSensorFactory(SystemServices systemServices, MeasurementsSource measurementsSource, AppState appState) {
        this.appState = appState;
        this.system = systemServices;
        this.measurements = measurementsSource;
    }
}
