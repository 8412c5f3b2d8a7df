/*
 * An event built by ProgressSensor for a progress bar or a progress window; kind tells which.
 * buildJson writes the kind, the optional texts and the visible time onto the base event's JSON.
 */
package com.syrotor.lite.report.progress;

import com.syrotor.lite.events.model.base.BaseEvent;
import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.measurements.sources.MeasurementsSource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event named "progress": a progress bar, or a window with a progress view, that was shown too
 * long in an activity.
 */
public final class ProgressEvent extends BaseEvent {
    private final String kind;
    private final String name;
    private final String message;
    /**
     * How long the progress stayed visible, in milliseconds, as the monitor reported it.
     */
    private final long visibleMs;
    private final String activity;

    ProgressEvent(String kind, String name, String message, long visibleMs, String activity, AppState appState, MeasurementsSource source) {
        super(appState, source);
        this.kind = kind;
        this.name = name;
        this.message = message;
        this.visibleMs = visibleMs;
        this.activity = activity;
    }

    @Override
    public String getEventName() {
        return "progress";
    }

    @Override
    protected JSONObject buildJson(boolean encode) throws JSONException {
        JSONObject json = super.buildJson(encode);
        json.put("kind", kind);
        // putOpt skips null values, so name, message and activity are left out when absent; a
        // progress bar event never has a message.
        json.putOpt("name", name);
        json.putOpt("message", message);
        json.put("visible_ms", visibleMs);
        json.putOpt("activity", activity);
        return json;
    }
}
