/*
 * Decides whether the native crash sensor may run and supplies its sender. Support needs
 * measurements to be neither disabled, paused, restricted nor opted out. The boolean setting
 * "native_crash_sensor" turns it on. createSensor returns a new NativeCrashSender.
 */
package com.syrotor.lite.report.nativecrash;

import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.measurements.sources.MeasurementsSource;
import com.syrotor.lite.report.Event;
import com.syrotor.lite.report.SensorProvider;
import com.syrotor.lite.system.SystemServices;

public final class NativeCrashFeature implements SensorProvider {
    private final SystemServices system;
    private final MeasurementsSource measurements;
    private final AppState appContext;

    public NativeCrashFeature(SystemServices system, MeasurementsSource measurements, AppState appContext) {
        this.system = system;
        this.measurements = measurements;
        this.appContext = appContext;
    }

    @Override
    public final boolean isSupported() {
        return !this.measurements.isDisabled() && !this.measurements.isPaused() && !this.measurements.isRestricted() && !this.measurements.isOptedOut();
    }

    @Override
    public final boolean isEnabled() {
        return this.system.getSettings().getBoolean("native_crash_sensor");
    }

    @Override
    public final Event createSensor() {
        // Each call builds a fresh sender, and the sender's constructor registers itself with the
        // scheduler, so every call adds one more registration.
        return new NativeCrashSender(this.appContext, this.system, this.measurements);
    }

    @Override
    public final String getSensorClassName() {
        return NativeCrashSender.class.getName();
    }
}
