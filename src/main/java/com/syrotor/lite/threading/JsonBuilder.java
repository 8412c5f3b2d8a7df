package com.syrotor.lite.threading;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializes a structure into JSON.
 */
public abstract class JsonBuilder {

    /**
     * Converts to JSON
     *
     * @return JSONObject
     */
    public final JSONObject toJson() {
        try {
            return buildJson();
        } catch (JSONException e) {
            // Wraps the checked JSONException and keeps it as the cause, so callers of toJson need
            // no throws clause.
            throw new JsonFailureException("Failed to get JSON", e);
        }
    }

    /**
     * Method that generates the JSONObject representation of the object.
     *
     * @return JSONObject that represents the object that this JsonBuilder knows how to build.
     */
    protected abstract JSONObject buildJson() throws JSONException;
}
