/*
 * An event that carries the open connections and the check counts a monitor passed in; buildJson
 * adds them under four keys to the base event's JSON. The sensor builds one of these for each
 * callback and queues it.
 */
package com.syrotor.lite.report.network;

import com.syrotor.lite.events.model.base.BaseEvent;
import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.measurements.sources.MeasurementsSource;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event named "network_connections": the app kept connections open in too many checks.
 */
final class ConnectionsReport extends BaseEvent {
    /**
     * Filled in the constructor with each connection's text, so later changes to the caller's list
     * don't reach the report; a null element becomes the text "null".
     */
    private final JSONArray connections = new JSONArray();
    private final int checksWithConnections;
    private final int checks;
    private final boolean foreground;

    ConnectionsReport(List connections, int checksWithConnections, int checks, boolean foreground, AppState appState, MeasurementsSource source) {
        super(appState, source);
        for (Object connection : connections) {
            this.connections.put(String.valueOf(connection));
        }
        this.checksWithConnections = checksWithConnections;
        this.checks = checks;
        this.foreground = foreground;
    }

    @Override
    public String getEventName() {
        return "network_connections";
    }

    @Override
    public boolean isFatal() {
        return true;
    }

    @Override
    protected JSONObject buildJson(boolean encode) throws JSONException {
        // The base fields come first; the puts below add to them and, for equal names, replace
        // what BaseEvent wrote.
        JSONObject json = super.buildJson(encode);
        json.put("connections", connections);
        json.put("checks_with_connections", checksWithConnections);
        json.put("checks", checks);
        json.put("foreground", foreground);
        return json;
    }
}
