package com.syrotor.lite.report;

import org.json.JSONObject;

/**
 Describes a report and its JSON structure
 */
public interface Reportable {

    JSONObject toJson();

    /**
     * BaseReport adds "encoding": "base64" to the JSON when encode is true.
     */
    JSONObject toJson(boolean encode);

    String getEventName();

    boolean isFatal();

    String getReportMessage();

    boolean isSilent();

    int getPriority();
}
