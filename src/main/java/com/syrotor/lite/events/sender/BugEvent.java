/*
 * Stack event named "bug". BugTask supplies its frame strings and its name, which go, with the
 * false flag, straight to the StackEvent constructor.
 */
package com.syrotor.lite.events.sender;

import com.syrotor.lite.events.model.base.StackEvent;
import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.measurements.sources.MeasurementsSource;

import java.util.ArrayList;

public final class BugEvent extends StackEvent {
    public BugEvent(String bugName, ArrayList stack, MeasurementsSource source, AppState appState) {
        super(stack, source, appState, false, bugName);
    }

    @Override
    public final String getEventName() {
        return "bug";
    }
}
