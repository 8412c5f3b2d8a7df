/*
 * Provides AppLifecycleSensor as a SensorProvider. It is always supported, is enabled by the
 * app_automatic_marker_sensor setting, and builds a new sensor on each createSensor call.
 */
package com.syrotor.lite.report.markers;

import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.measurements.sources.MeasurementsSource;
import com.syrotor.lite.report.Event;
import com.syrotor.lite.report.SensorProvider;
import com.syrotor.lite.system.SystemServices;

public final class AppLifecycleSensorFactory implements SensorProvider {
    private final AppState appState;
    private final SystemServices system;
    private final MeasurementsSource measurements;

    @Override
    public final boolean isSupported() {
        return true;
    }

    @Override
    public final boolean isEnabled() {
        return system.getSettings().getBoolean("app_automatic_marker_sensor");
    }

    @Override
    public final String getSensorClassName() {
        // The sensor is identified by its fully qualified class name.
        return AppLifecycleSensor.class.getName();
    }

    @Override
    public final Event createSensor() {
        // Building a sensor logs "App started" immediately, so every call adds that marker.
        return new AppLifecycleSensor(system, appState);
    }

    public AppLifecycleSensorFactory(SystemServices systemServices, MeasurementsSource measurementsSource, AppState appState) {
        this.system = systemServices;
        this.measurements = measurementsSource;
        this.appState = appState;
    }
}
