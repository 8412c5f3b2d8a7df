/*
 * Event named "timer_elapsed" that carries a timer's name, elapsed time in ms, timeout and URL.
 * buildJson adds these four fields to the JSON built by BaseEvent.
 */
package com.syrotor.lite.events.sender;

import com.syrotor.lite.events.model.base.BaseEvent;
import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.measurements.sources.MeasurementsSource;

import org.json.JSONException;
import org.json.JSONObject;

public final class TimerEvent extends BaseEvent {
    private final int elapsed_ms;
    private final int timeout;
    private final String timer_name;
    private final String url;

    public TimerEvent(String timer_name, int elapsed_ms, int timeout, String url, AppState appState, MeasurementsSource source) {
        super(appState, source);
        this.timer_name = timer_name;
        this.elapsed_ms = elapsed_ms;
        this.timeout = timeout;
        this.url = url;
    }

    @Override
    public final String getEventName() {
        return "timer_elapsed";
    }

    @Override
    public final JSONObject buildJson(boolean escape) throws JSONException {
        JSONObject superjson = super.buildJson(escape);
        // With org.json, putting a null timer_name or url removes that key instead of writing a
        // null.
        superjson.put("timer_name", this.timer_name);
        superjson.put("elapsed_ms", this.elapsed_ms);
        superjson.put("url", this.url);
        superjson.put("timeout", this.timeout);
        return superjson;
    }
}
