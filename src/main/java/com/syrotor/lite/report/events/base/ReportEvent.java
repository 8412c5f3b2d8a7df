/*
 * Abstract base for report events whose isFatal answer is always true; the constructor only hands
 * the app state and source on to BaseEvent, and subclasses add the rest.
 */
package com.syrotor.lite.report.events.base;

import com.syrotor.lite.events.model.base.BaseEvent;
import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.measurements.sources.MeasurementsSource;

/**
 * A measurement the engine reports as an event, with the markers set before it.
 */
public abstract class ReportEvent extends BaseEvent {

    protected ReportEvent(AppState appState, MeasurementsSource source) {
        super(appState, source);
    }

    @Override
    public boolean isFatal() {
        return true;
    }
}
