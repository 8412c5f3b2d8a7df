/*
 * The base of app events: at construction it copies the package info, user class and zone from the
 * app state into the report's fields, and when built as JSON it adds the markers attached with
 * setRecords.
 */
package com.syrotor.lite.events.model.base;

import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.measurements.sources.MeasurementsSource;
import com.syrotor.lite.report.BaseReport;
import com.syrotor.lite.system.storage.markers.Marker;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event of the app: it carries the app's package, user class and zone of the moment it is
 * made, and the markers set before it.
 */
public abstract class BaseEvent extends BaseReport {
    /**
     * Marker objects attached after construction; while null, the JSON has no "markers" key.
     */
    private List records;

    protected BaseEvent(AppState appState, MeasurementsSource source) {
        // Copied at construction, so a later zone or user class change does not alter an event
        // already made.
        this.packageInfo = appState.getAppInfo();
        this.userClass = appState.getUserClass();
        this.zone = appState.getZone();
    }

    public final void setRecords(List records) {
        this.records = records;
    }

    @Override
    protected JSONObject buildJson(boolean encode) throws JSONException {
        JSONObject json = super.buildJson(encode);
        if (records != null) {
            JSONArray markers = new JSONArray();
            for (Object marker : records) {
                // Each record is cast to Marker, so a record of another type throws
                // ClassCastException.
                markers.put(((Marker) marker).toJson());
            }
            json.put("markers", markers);
        }
        return json;
    }
}
