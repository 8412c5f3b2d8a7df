/*
 * Provides UiSensor as a SensorProvider. It is always supported, is enabled by the
 * ui_automatic_marker_sensor setting, and builds a new sensor on each call.
 */
package com.syrotor.lite.report.markers;

import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.measurements.sources.MeasurementsSource;
import com.syrotor.lite.report.Event;
import com.syrotor.lite.report.SensorProvider;
import com.syrotor.lite.system.SystemServices;

public final class UiSensorFactory implements SensorProvider {
    private final SystemServices system;
    private final AppState appState;

    @Override
    public final boolean isSupported() {
        return true;
    }

    @Override
    public final boolean isEnabled() {
        return system.getSettings().getBoolean("ui_automatic_marker_sensor");
    }

    @Override
    public final String getSensorClassName() {
        return UiSensor.class.getName();
    }

    @Override
    public final Event createSensor() {
        return new UiSensor(system, appState);
    }

    /**
     * Only the services and the app state are stored. Each sensor subscribes to the button and key
     * registries when it is built.
     */
    public UiSensorFactory(SystemServices systemServices, MeasurementsSource measurementsSource, AppState appState) {
        this.system = systemServices;
        this.appState = appState;
    }
}
