/*
 * Lets the sensor framework check and build the ANR sensor. It reports itself as always supported
 * and as enabled by the "anr_sensor" boolean setting, and it creates an AnrSensor from the stored
 * services.
 */
package com.syrotor.lite.report.anr;

import com.syrotor.lite.measurements.sources.MeasurementsSource;
import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.report.Event;
import com.syrotor.lite.report.SensorProvider;
import com.syrotor.lite.system.SystemServices;

/**
    Creates the Anr sensor, enabled by the "anr_sensor" setting
  */
public final class AnrSensorProvider implements SensorProvider {
    private final SystemServices system;
    private final MeasurementsSource measurements;
    private final AppState appState;

    public AnrSensorProvider(SystemServices system, MeasurementsSource measurements, AppState appState) {
        this.system = system;
        this.measurements = measurements;
        this.appState = appState;
    }

    @Override
    public final boolean isSupported() {
        return true;
    }

    @Override
    public final boolean isEnabled() {
        // Read on each call, so a change to the setting shows in later checks.
        return this.system.getSettings().getBoolean("anr_sensor");
    }

    @Override
    public final Event createSensor() {
        // Each call makes a new sensor. Its constructor registers it with both the ANR and crash
        // event sources, so calling this twice registers two listeners.
        return new AnrSensor(this.appState, this.system, this.measurements);
    }

    @Override
    public final String getSensorClassName() {
        return AnrSensor.class.getName();
    }
}
