/*
 * Abstract base for measured reports: it passes the location to BaseReport, copies the app's
 * package, user class and zone from the app state, and answers isFatal with a flag fixed at
 * construction.
 */
package com.syrotor.lite.report.measured.common;

import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.measurements.sources.MeasurementsSource;
import com.syrotor.lite.report.BaseReport;
import com.syrotor.lite.report.GeoPoint;

/**
 * A report of something the engine measured in the app, with the app's package, user class and
 * zone of the moment it is made.
 */
public abstract class MeasuredReport extends BaseReport {
    private final boolean fatal;

    /**
     * The three app-state values are read once, here, and not again when the report is sent.
     */
    protected MeasuredReport(GeoPoint location, MeasurementsSource source, AppState appState, boolean fatal) {
        super(location);
        this.packageInfo = appState.getAppInfo();
        this.userClass = appState.getUserClass();
        this.zone = appState.getZone();
        this.fatal = fatal;
    }

    @Override
    public boolean isFatal() {
        return fatal;
    }
}
