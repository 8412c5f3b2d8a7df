/*
 * Executor task for sendTimer. It builds a TimerEvent, attaches the markers of the last hour,
 * decorates the event and enqueues it on the lifecycle, then logs the event's JSON.
 */
package com.syrotor.lite.events.sender;

import com.syrotor.javascript.DiagnosticsUtils;
import com.syrotor.lite.system.logging.LogLevel;

import org.json.JSONException;

final class TimerTask implements Runnable {
    private int elapsed_ms;
    private EventReporter reporter;
    private String timer_name;
    private int timeout;
    private String url;

    TimerTask(EventReporter reporter, String timer_name, int elapsed_ms, int timeout, String url) {
        this.reporter = reporter;
        this.timer_name = timer_name;
        this.elapsed_ms = elapsed_ms;
        this.timeout = timeout;
        this.url = url;
    }

    @Override
    public final void run() {
        TimerEvent timerEvent = new TimerEvent(this.timer_name, this.elapsed_ms, this.timeout, this.url, this.reporter.appState, this.reporter.measurements);
        timerEvent.setRecords(this.reporter.system.getModules().getMarkerStore().findMarkers(-1, Long.valueOf(DiagnosticsUtils.nowMillis() - 3600000)));
        this.reporter.decorate(timerEvent);
        this.reporter.system.getLifecycle().enqueue(timerEvent);
        // Only this debug log is guarded. An exception in the steps above leaves run, and the
        // event is not enqueued if the exception comes before the enqueue.
        try {
            this.reporter.system.getLogger().log(this.reporter.tag, LogLevel.Debug, "Sent timer event to queue " + timerEvent.toJson(false));
        } catch (Exception e) {
        }
    }
}
