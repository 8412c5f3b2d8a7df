/*
 * The base of events with a message and frames: it keeps both with a fatal flag and adds them to
 * the JSON built by BaseEvent; framesJson is also callable on its own for any frame list.
 */
package com.syrotor.lite.events.model.base;

import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.measurements.sources.MeasurementsSource;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event with a message and the frames where it happened. Encoded JSON carries both in base64.
 */
public abstract class StackEvent extends BaseEvent {
    private final ArrayList stack;
    private final boolean fatal;
    private final String message;

    protected StackEvent(ArrayList stack, MeasurementsSource source, AppState appState, boolean fatal, String message) {
        super(appState, source);
        this.stack = stack;
        this.fatal = fatal;
        this.message = message;
    }

    @Override
    public boolean isFatal() {
        return fatal;
    }

    @Override
    protected JSONObject buildJson(boolean encode) throws JSONException {
        JSONObject json = super.buildJson(encode);
        // putOpt leaves out the "message" key when the message is null.
        json.putOpt("message", encode && message != null ? base64(message) : message);
        // A null stack leaves out the "stacktrace" key, while an empty one gives an empty array.
        if (stack != null) {
            json.put("stacktrace", framesJson(stack, encode));
        }
        return json;
    }

    /**
     * Frames as a JSON array, each one in base64 when encode is set.
     */
    public static JSONArray framesJson(List frames, boolean encode) {
        JSONArray json = new JSONArray();
        for (Object frame : frames) {
            json.put(encode ? base64(String.valueOf(frame)) : frame);
        }
        return json;
    }
}
