/*
 * Builds the JSON for an ANR event. It extends MeasuredReport with the blocked thread id, the
 * message being handled, named stack traces and sampled main-thread traces. One constructor builds
 * the message data from a MessageTrace's object and callback names, and the other takes
 * MessageEventData and attaches an EventContext. Both pass the raw traces through
 * DiagnosticsUtils.filterDistinctStacks into mainTraces. buildJson adds its keys after the base
 * fields, and with encode set every stack line is base64 text.
 */
package com.syrotor.lite.report.anr;

import com.syrotor.javascript.DiagnosticsUtils;
import com.syrotor.lite.measurements.sources.MeasurementsSource;
import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.measurements.app.messages.EventContext;
import com.syrotor.lite.measurements.app.messages.MessageEventData;
import com.syrotor.lite.measurements.app.messages.MessageTrace;
import com.syrotor.lite.report.measured.common.MeasuredReport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ANR report - contains traces and stacktrace
 */
public final class AnrReport extends MeasuredReport implements Serializable {
    private MessageEventData message = null;
    private Map stacktrace = null;
    private ArrayList mainTraces = new ArrayList();
    private final long threadId;
    private long anrTime;
    private int maxMainThreadStacks;

    /**
     * message must not be null, since its names are read straight away.
     */
    public AnrReport(long threadId, List traces, Map stacktrace, MessageTrace message, MeasurementsSource measurements, AppState appState, int maxMainThreadStacks, long timeout, long anrTime) {
        super(null, measurements, appState, true);
        this.threadId = threadId;
        this.stacktrace = stacktrace;
        this.message = new MessageEventData();
        this.message.setTarget(message.getObjectName());
        this.message.setCallback(message.getCallbackName());
        this.maxMainThreadStacks = maxMainThreadStacks;
        this.anrTime = anrTime;
        DiagnosticsUtils.filterDistinctStacks(traces, this.mainTraces);
    }

    public AnrReport(long threadId, List traces, Map stacktrace, MessageEventData message, EventContext context, MeasurementsSource measurements, AppState appState, int maxMainThreadStacks, long timeout, long anrTime) {
        super(null, measurements, appState, true);
        this.threadId = threadId;
        this.message = message;
        // message must not be null here either, because setContext is called on it directly.
        this.message.setContext(context);
        this.stacktrace = stacktrace;
        this.maxMainThreadStacks = maxMainThreadStacks;
        this.anrTime = anrTime;
        DiagnosticsUtils.filterDistinctStacks(traces, this.mainTraces);
    }

    @Override
    public final JSONObject buildJson(boolean encode) throws JSONException {
        JSONObject json = super.buildJson(encode);
        json.put("threadId", this.threadId);
        if (this.message != null) {
            json.put("message", this.message.toJson(encode));
        }

        if (this.stacktrace != null) {
            JSONObject stacktraceJson = new JSONObject();
            // Each entry maps a String name to a List of String lines. For example, "main" with
            // two lines becomes "main": [line1, line2], and with encode each line becomes its
            // UTF-8 bytes in base64.
            Iterator shapes = this.stacktrace.entrySet().iterator();

            while (shapes.hasNext()) {
                Entry stacktrace = (Entry) shapes.next();
                JSONArray shape = new JSONArray();
                Iterator line = ((List) stacktrace.getValue()).iterator();

                while (line.hasNext()) {
                    String stacktraceLine = (String) line.next();
                    if (encode) {
                        shape.put(base64(stacktraceLine));
                    } else {
                        shape.put(stacktraceLine);
                    }
                }

                stacktraceJson.put((String) stacktrace.getKey(), shape);
            }

            json.put("stacktrace", stacktraceJson);
        }

        if (this.mainTraces != null) {
            // The samples are built from the deduplicated traces, limited by maxMainThreadStacks
            // and tied to anrTime. A null result leaves the "mainTraces" key out.
            JSONArray traces = DiagnosticsUtils.buildStackSamplesJson(encode, this.mainTraces, this.anrTime, this.maxMainThreadStacks);
            if (traces != null) {
                json.put("mainTraces", traces);
            }
        }


        return json;
    }

    @Override
    public final String getEventName() {
        return "anr";
    }

    @Override
    public final int getVersion() {
        return 5;
    }
}
