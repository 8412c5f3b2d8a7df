package com.syrotor.lite.report;

import com.syrotor.javascript.DiagnosticsUtils;
import com.syrotor.lite.measurements.sources.MeasurementsSource;
import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.system.SystemServices;
import com.syrotor.lite.threading.EventRegistry;

/**
 * Base for sensors: registers for event sources and fills common report fields.
 */
public abstract class BaseSensor implements Event {

    public final SystemServices system;
    public final AppState appState;
    public final MeasurementsSource measurements;

    public BaseSensor(AppState appState, SystemServices system, MeasurementsSource measurements) {
        this.appState = appState;
        this.system = system;
        this.measurements = measurements;
    }

    protected final void registerListener(EventRegistry eventRegistry) {
        // A null registry is skipped, so the sensor can still be built without that event source.
        if (eventRegistry != null) eventRegistry.register(this);
    }

    public final void decorate(BaseReport report) {
        populateReport(report);
    }

    /**
     * Stamps the report with the current time and puts system.getSdkVersion() into its sdkVersion
     * field. decorate does exactly the same.
     */
    public final void populateReport(BaseReport report) {
        report.setSdkVersion(system.getSdkVersion());
        report.setTimestamp(DiagnosticsUtils.nowMillis());
    }
}
