/*
 * Holds one marker's message, optional report identifier, optional frame texts and time in
 * milliseconds, and turns it into JSON for upload.
 */
package com.syrotor.lite.system.storage.markers;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.syrotor.javascript.DiagnosticsUtils;

/**
 * A marker: a message at a time, with the identifier of the report that caused it or the frames
 * of the code that set it.
 */
public final class Marker implements Serializable {
    private final String message;
    private final String identifier;
    private final ArrayList<String> frames;
    private final long time;

    /**
     * Not public, so code outside this package makes markers through MarkerStore, which turns a
     * time of -1 into now before calling.
     */
    Marker(String message, String identifier, ArrayList<String> frames, long time) {
        this.message = message;
        this.identifier = identifier;
        this.frames = frames;
        this.time = time;
    }

    /**
     * The identifier of the report that caused the marker; empty for a plain marker, so that it
     * matches no report.
     */
    public String getIdentifier() {
        return identifier == null ? "" : identifier;
    }

    long getTime() {
        return time;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("message", message);
        // The millisecond time goes out as formatted text under timestamp.
        json.put("timestamp", DiagnosticsUtils.formatTimeMillis(time));
        // putOpt skips a null identifier, so a plain marker's JSON has no identifier key at all.
        json.putOpt("identifier", identifier);
        // Only markers built with a frame list get a stacktrace array. save always passes a list,
        // possibly empty, so its markers always carry one.
        if (frames != null) {
            json.put("stacktrace", new JSONArray(frames));
        }
        return json;
    }
}
