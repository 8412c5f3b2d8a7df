/*
 * Stack event named "exception" that adds a tag or exception class name string under the
 * "exception" key of the JSON that StackEvent builds.
 */
package com.syrotor.lite.events.sender;

import com.syrotor.lite.events.model.base.StackEvent;
import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.measurements.sources.MeasurementsSource;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class ExceptionEvent extends StackEvent {
    private String exception;

    public ExceptionEvent(ArrayList stack, String message, String exception, MeasurementsSource source, AppState appState) {
        super(stack, source, appState, false, message);
        // Null becomes an empty string, so buildJson always writes the exception key.
        this.exception = exception == null ? "" : exception;
    }

    @Override
    public final String getEventName() {
        return "exception";
    }

    @Override
    public final JSONObject buildJson(boolean escape) throws JSONException {
        JSONObject superjson = super.buildJson(escape);
        if (this.exception != null) {
            // With escape set, the value is encoded in base64. Otherwise it is written as
            // is.
            if (escape) {
                superjson.put("exception", base64(this.exception));
            } else {
                superjson.put("exception", this.exception);
            }
        }
        return superjson;
    }
}
