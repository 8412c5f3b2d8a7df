/*
 * Provides AsyncTaskSensor as a SensorProvider. It is always supported, is enabled by the
 * asynctask_automatic_marker_sensor setting, and builds a new subscribed sensor on each call.
 */
package com.syrotor.lite.report.markers;

import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.measurements.sources.MeasurementsSource;
import com.syrotor.lite.report.Event;
import com.syrotor.lite.report.SensorProvider;
import com.syrotor.lite.system.SystemServices;

public final class AsyncTaskSensorFactory implements SensorProvider {
    private final SystemServices system;
    private final AppState appState;

    @Override
    public final boolean isSupported() {
        return true;
    }

    @Override
    public final boolean isEnabled() {
        return system.getSettings().getBoolean("asynctask_automatic_marker_sensor");
    }

    @Override
    public final String getSensorClassName() {
        return AsyncTaskSensor.class.getName();
    }

    @Override
    public final Event createSensor() {
        return new AsyncTaskSensor(system, appState);
    }

    /**
     * Only the services and the app state are stored, which are the two values the sensor's
     * constructor takes.
     */
    public AsyncTaskSensorFactory(SystemServices systemServices, MeasurementsSource measurementsSource, AppState appState) {
        this.system = systemServices;
        this.appState = appState;
    }
}
