/*
 * Holds one native crash and turns it into JSON. A report is built either from a live stack trace
 * with measurements and app state, or from JSON saved on disk plus a report id read next to it.
 * After construction the caller fills the public signal and stack-head fields and hands in a
 * metadata map. buildJson then replaces the parent's stack output with a "jstack" array, adds
 * those fields, a readable "details" line and a "metadata" object.
 */
package com.syrotor.lite.report.nativecrash;

import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.measurements.sources.MeasurementsSource;
import com.syrotor.lite.report.crash.base.CrashReport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NativeCrashReport extends CrashReport implements Serializable {
    public String appName;
    public String signal;
    public Integer signalNumber;
    public String stackHeadAddress;
    public String stackHeadLib;
    public String stackHeadFunc;
    /**
     * The caller's own map from setMetadata; buildJson writes placeholders into it, so the caller
     * sees those changes too.
     */
    private HashMap metadata;
    /**
     * Keys that must appear in the metadata output. Only the JSON constructor fills it; reports
     * built from a stack keep it empty, so they get no placeholders.
     */
    private List metadataKeys;

    public NativeCrashReport(ArrayList stack, MeasurementsSource measurements, AppState appState) {
        // Delegates with an empty report id.
        this(stack, "", measurements, appState);
    }

    public NativeCrashReport(ArrayList stack, String uuid, MeasurementsSource measurements, AppState appState) {
        super(stack, measurements, appState, true, uuid, null);
        // The signal and stack-head fields start null and stay out of the JSON until the caller
        // sets them.
        this.appName = this.signal = this.stackHeadAddress = this.stackHeadLib = this.stackHeadFunc = null;
        this.signalNumber = null;
        this.metadataKeys = new ArrayList();
    }

    public NativeCrashReport(JSONObject json, String uuid) throws JSONException {
        super(json);
        this.appName = this.signal = this.stackHeadAddress = this.stackHeadLib = this.stackHeadFunc = null;
        this.signalNumber = null;
        this.metadataKeys = new ArrayList();
        this.metadataKeys.add("airplane_mode");
        this.metadataKeys.add("brightness_mode");
        this.metadataKeys.add("brightness_value");
        this.metadataKeys.add("data_state");
        this.metadataKeys.add("display_density");
        this.metadataKeys.add("display_width");
        this.metadataKeys.add("display_height");
        this.metadataKeys.add("display_orientation");
        this.metadataKeys.add("gps_state");
        this.metadataKeys.add("heap_allocated_memory");
        this.metadataKeys.add("heap_free_memory");
        this.metadataKeys.add("heap_growth_memory");
        this.metadataKeys.add("heap_max_memory");
        this.metadataKeys.add("heap_size_memory");
        this.metadataKeys.add("heap_start_memory");
        this.metadataKeys.add("heap_total_memory");
        this.metadataKeys.add("native_heap_allocated_memory");
        this.metadataKeys.add("native_heap_free_memory");
        this.metadataKeys.add("native_heap_memory");
        this.metadataKeys.add("nfc_state");
        this.metadataKeys.add("tethering_state");
        this.metadataKeys.add("wifi_state");
        this.metadataKeys.add("bluetooth_state");
        this.metadataKeys.add("operator_code");
        this.metadataKeys.add("root");
        this.metadataKeys.add("battery_state");
        this.metadataKeys.add("ram_state");
        this.metadataKeys.add("network_type");
        this.metadataKeys.add("runtime_version");
        // The id read next to the saved crash becomes this report's id.
        this.reportId = uuid;
        // optJSONArray yields null when "jstack" is missing or not an array, which leaves an empty
        // stack; each element is kept in its toString() form.
        JSONArray jstack = json.optJSONArray("jstack");
        this.stackTrace = new ArrayList();
        if (jstack != null) {
            for(int i = 0; i < jstack.length(); ++i) {
                this.stackTrace.add(jstack.get(i).toString());
            }
        }

    }

    /**
     * Puts the string "null" for each required key that is absent from the map. It needs metadata
     * to be set, and buildJson calls it only when it is.
     */
    private void fillMissingMetadata() {

        for (String key : (List<String>) this.metadataKeys) {
            if (!metadata.containsKey(key)) {
                this.metadata.put(key, "null");
            }
        }

    }

    public final void setMetadata(HashMap metadata) {
        this.metadata = metadata;
    }

    @Override
    public final JSONObject buildJson(boolean sanitize) throws JSONException {

        JSONObject json = super.buildJson(sanitize);
        // Drops the parent's "stacktrace" entry so that frames appear only under "jstack".
        json.remove("stacktrace");
        if (this.stackTrace != null) {
            JSONArray jstack = new JSONArray();
            Iterator iterate = this.stackTrace.iterator();

            while(iterate.hasNext()) {
                String trace = (String)iterate.next();
                // With sanitize, each frame is encoded in base64. Without it, frames
                // are written as they are.
                if (sanitize) {
                    jstack.put(base64(trace));
                } else {
                    jstack.put(trace);
                }
            }

            json.put("jstack", jstack);
        }

        if (this.appName != null) {
            json.put("appname", this.appName);
        }

        if (this.signal != null) {
            json.put("signal", this.signal);
        }

        if (this.signalNumber != null) {
            json.put("signum", this.signalNumber);
        }

        if (this.stackHeadAddress != null) {
            json.put("stack_head_addr", this.stackHeadAddress);
        }

        if (this.stackHeadLib != null) {
            json.put("stack_head_lib", this.stackHeadLib);
        }

        if (this.stackHeadFunc != null) {
            json.put("stack_head_func", this.stackHeadFunc);
        }

        // Example: appName "com.app", signal "SIGSEGV", lib "libx.so", func "f" and address "0x10"
        // give "Native crash in com.app ; Received signal SIGSEGV at libx.so: f+0x10". A blank or
        // whitespace-only lib or func drops its part, and an unset appName or signal prints as
        // "null".
        String details = "Native crash in " + this.appName + " ; Received signal " + this.signal;
        if (this.stackHeadLib != null && !this.stackHeadLib.trim().isEmpty()) {
            details = details + " at " + this.stackHeadLib;
        }

        if (this.stackHeadFunc != null && !this.stackHeadFunc.trim().isEmpty()) {
            details = details + ": " + this.stackHeadFunc + "+" + this.stackHeadAddress;
        }

        json.put("details", details);
        if (this.metadata != null) {
            fillMissingMetadata();
            JSONObject metadataObj=new JSONObject();
            Iterator iterate = this.metadata.keySet().iterator();

            while(iterate.hasNext()) {
                String key = (String)iterate.next();
                // putOpt skips null values, so the "null" string placeholders reach the output but
                // null values do not.
                metadataObj.putOpt(key, this.metadata.get(key));
            }

            json.put("metadata", metadataObj);
        }

        return json;
    }

    @Override
    public final String getCrashType() {
        // Marks the report as native; isJavaCrash below agrees by returning false.
        return "native";
    }

    @Override
    public final boolean isJavaCrash() {
        return false;
    }
}
