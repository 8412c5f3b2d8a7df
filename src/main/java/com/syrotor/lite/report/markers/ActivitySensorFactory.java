/*
 * Provides ActivitySensor as a SensorProvider. It is supported only when the application context
 * is an Application and the API level is at least 14. It is enabled by the
 * activity_automatic_marker_sensor setting. Each createSensor call builds a new sensor that reads
 * orientation from the measurements source.
 */
package com.syrotor.lite.report.markers;

import android.app.Application;
import android.os.Build;

import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.measurements.sources.MeasurementsSource;
import com.syrotor.lite.report.Event;
import com.syrotor.lite.report.SensorProvider;
import com.syrotor.lite.system.SystemServices;

public class ActivitySensorFactory implements SensorProvider {
    private final MeasurementsSource measurements;
    private final AppState appState;
    private final SystemServices system;

    @Override
    public final boolean isSupported() {
        // Both checks must pass. An application context of any other type makes the sensor
        // unsupported whatever the API level.
        return appState.getContext().getApplicationContext() instanceof Application && Build.VERSION.SDK_INT >= 14;
    }

    @Override
    public final boolean isEnabled() {
        return system.getSettings().getBoolean("activity_automatic_marker_sensor");
    }

    @Override
    public final String getSensorClassName() {
        // The sensor is identified by its fully qualified class name.
        return ActivitySensor.class.getName();
    }

    @Override
    public final Event createSensor() {
        return new ActivitySensor(system, appState, measurements);
    }

    public ActivitySensorFactory(SystemServices systemServices, MeasurementsSource measurementsSource, AppState appState) {
        this.system = systemServices;
        this.measurements = measurementsSource;
        this.appState = appState;
    }
}
