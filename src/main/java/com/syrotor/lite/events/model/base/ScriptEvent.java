/*
 * Adds a script text to the stack event's JSON, base64 encoded when the encode flag is set, as the
 * message and frames are.
 */
package com.syrotor.lite.events.model.base;

import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.measurements.sources.MeasurementsSource;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event of a web page's script: a stack event that also carries the script's own text.
 */
public abstract class ScriptEvent extends StackEvent {
    private final String script;

    protected ScriptEvent(ArrayList stack, MeasurementsSource source, AppState appState, boolean fatal, String message, String script) {
        super(stack, source, appState, fatal, message);
        this.script = script;
    }

    @Override
    protected JSONObject buildJson(boolean encode) throws JSONException {
        JSONObject json = super.buildJson(encode);
        // putOpt leaves out the "script" key when the script is null, and base64 is applied only
        // to a non-null script.
        json.putOpt("script", encode && script != null ? base64(script) : script);
        return json;
    }
}
