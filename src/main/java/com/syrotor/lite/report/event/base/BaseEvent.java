/*
 * Abstract base for malfunction reports. It captures app state and a UsageInfo when the event is
 * made. Subclasses supply a type and a title, which become the event name and the report message.
 * Every such event reports as fatal unless a subclass overrides that.
 */
package com.syrotor.lite.report.event.base;

import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.measurements.sources.MeasurementsSource;
import com.syrotor.lite.report.BaseReport;

/**
 * A malfunction the engine found in the app, with the app's package, user class and zone, and the
 * session and device, of the moment it is made. Its event name is its type; its title is its
 * message.
 */
public abstract class BaseEvent extends BaseReport {
    protected final UsageInfo usage;

    protected BaseEvent(AppState appState, MeasurementsSource source) {
        this.packageInfo = appState.getAppInfo();
        this.userClass = appState.getUserClass();
        this.zone = appState.getZone();
        // UsageInfo is built here, so session, network and device values are read when the event
        // is created, not when it is sent.
        this.usage = UsageInfo.of(appState);
    }

    public abstract String getEventType();

    public abstract String getTitle();

    @Override
    public String getEventName() {
        return getEventType();
    }

    @Override
    public String getReportMessage() {
        return getTitle();
    }

    @Override
    public boolean isFatal() {
        // Fatal for every subclass that does not override this method.
        return true;
    }
}
