/*
 * Script event named "javascript". The same string goes to ScriptEvent as both of its last two
 * arguments, and the stack may be null, as sendJavascript passes it.
 */
package com.syrotor.lite.events.sender;

import com.syrotor.lite.events.model.base.ScriptEvent;
import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.measurements.sources.MeasurementsSource;

import java.util.ArrayList;

public class JavascriptEvent extends ScriptEvent {
    public JavascriptEvent(String jsEventString, ArrayList stack, MeasurementsSource source, AppState appState) {
        super(stack, source, appState, false, jsEventString, jsEventString);
    }

    @Override
    public final String getEventName() {
        return "javascript";
    }
}
