/*
 * Copies each entry of one answer part into AppSettings through set, so the setting's listeners
 * get the raw JSON value, such as an Integer, while readers get its text.
 */
package com.syrotor.lite.system;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies the part of the collector's answer that is named after a kind of report: each of its
 * entries is a setting of that kind's sensor, and its listeners are told.
 */
public class ResponseHandler {
    private final SystemServices system;

    public ResponseHandler(SystemServices system) {
        this.system = system;
    }

    void handle(JSONObject settings) throws JSONException {
        Iterator keys = settings.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            system.getSettings().set(key, settings.get(key));
        }
    }
}
