/*
 * Provides ScrollSensor as a SensorProvider. It is supported when the measurements source reports
 * scroll tracking support and is enabled by the scroll_automatic_marker_sensor setting. Each
 * createSensor call builds a new sensor that registers its own gesture listener.
 */
package com.syrotor.lite.report.markers;

import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.measurements.sources.MeasurementsSource;
import com.syrotor.lite.report.Event;
import com.syrotor.lite.report.SensorProvider;
import com.syrotor.lite.system.SystemServices;

public final class ScrollSensorFactory implements SensorProvider {
    private final MeasurementsSource measurements;
    private final AppState appState;
    private final SystemServices system;

    @Override
    public final boolean isSupported() {
        // Support is decided by the measurements source rather than being fixed.
        return this.measurements.isScrollTrackingSupported();
    }

    @Override
    public final boolean isEnabled() {
        return this.system.getSettings().getBoolean("scroll_automatic_marker_sensor");
    }

    @Override
    public final String getSensorClassName() {
        return ScrollSensor.class.getName();
    }

    @Override
    public final Event createSensor() {
        // The measurements source is used only for the support check; the sensor gets the services
        // and the app state.
        return new ScrollSensor(this.system, this.appState);
    }

    public ScrollSensorFactory(SystemServices systemServices, MeasurementsSource measurementsSource, AppState appState) {
        this.system = systemServices;
        this.measurements = measurementsSource;
        this.appState = appState;
    }
}
