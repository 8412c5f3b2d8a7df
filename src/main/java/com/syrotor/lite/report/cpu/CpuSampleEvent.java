/*
 * A report event named background_cpu that carries one averaged background CPU load, the time the
 * background run started, the main-thread stack snapshots and the most loaded threads. buildJson
 * adds these four values to the base JSON. The two lists are stored as passed, without copying.
 */
package com.syrotor.lite.report.cpu;

import com.syrotor.javascript.DiagnosticsUtils;
import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.measurements.sources.MeasurementsSource;
import com.syrotor.lite.report.events.base.ReportEvent;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CpuSampleEvent extends ReportEvent {
    private final List stackTraces;
    private final double cpuLoad;
    private final long screenOffTimestamp;
    private final List topLoadedThreads;

    @Override
    public final String getEventName() {
        return "background_cpu";
    }

    private JSONArray topLoadedThreadsToJson() throws JSONException {
        final JSONArray jsonArray = new JSONArray();
        // Only each entry's thread name and average jiffies are written. This list is iterated
        // without a null check, unlike stackTraces.
        for (ThreadLoad threadLoad : (List<ThreadLoad>) topLoadedThreads) {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("thread_name", threadLoad.threadName);
            jsonObject.put("average_jiffies", threadLoad.averageJiffies);
            jsonArray.put(jsonObject);
        }
        return jsonArray;
    }

    @Override
    public final JSONObject buildJson(final boolean encode) throws JSONException {
        final JSONObject json = super.buildJson(encode);
        // This is the percentage computed by the sensor, for example 30.0 for an average fraction
        // of 0.3.
        json.put("cpuload", this.cpuLoad);
        json.put("screen_off_timestamp", this.screenOffTimestamp);
        JSONArray array;
        // A null stack list becomes an empty array, so the stackTraces key is always present.
        if (this.stackTraces == null) {
            array = new JSONArray();
        }
        else {
            array = new JSONArray();
            final Iterator<Map> iterator = this.stackTraces.iterator();
            while (iterator.hasNext()) {
                // Each element is a map that DiagnosticsUtils.mapToJson turns into JSON.
                array.put(DiagnosticsUtils.mapToJson(iterator.next()));
            }
        }
        json.put("stackTraces", array);
        json.put("top_loaded_threads", this.topLoadedThreadsToJson());
        return json;
    }

    public CpuSampleEvent(AppState appState, MeasurementsSource measurements, double cpuLoad, long screenOffTimestamp, List stackTraces, List topLoadedThreads) {
        super(appState, measurements);
        this.cpuLoad = cpuLoad;
        this.screenOffTimestamp = screenOffTimestamp;
        this.stackTraces = stackTraces;
        this.topLoadedThreads = topLoadedThreads;
    }
}
