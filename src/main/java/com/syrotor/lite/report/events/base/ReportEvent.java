package com.syrotor.lite.report.events.base;

import com.syrotor.lite.events.model.base.BaseEvent;
import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.measurements.sources.MeasurementsSource;

import java.util.List;

/**
 * A measurement the engine reports as an event, with the markers set before it.
 */
public abstract class ReportEvent extends BaseEvent {

    protected ReportEvent(AppState appState, MeasurementsSource source) {
        super(appState, source);
    }

    /**
     * The markers that travel with this event.
     */
    public final void setStackTraceArray(List markers) {
        setRecords(markers);
    }

    @Override
    public boolean isFatal() {
        return true;
    }
}
