package com.syrotor.lite.report.anr;

import android.os.Message;

import com.syrotor.javascript.DiagnosticsUtils;
import com.syrotor.lite.measurements.sources.MeasurementsSource;
import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.measurements.app.anr.AnrListener;
import com.syrotor.lite.measurements.app.crash.CrashEventListener;
import com.syrotor.lite.measurements.app.messages.EventContext;
import com.syrotor.lite.measurements.app.messages.MessageEventData;
import com.syrotor.lite.measurements.app.messages.MessageTrace;
import com.syrotor.lite.measurements.app.messages.interceptors.InterceptorChain;
import com.syrotor.lite.report.BaseSensor;
import com.syrotor.lite.report.Event;
import com.syrotor.lite.system.SystemServices;
import com.syrotor.lite.system.logging.LogLevel;
import com.syrotor.lite.threading.JsonFailureException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * The Class which receives Anr notifications and reports them as events
 */
public class AnrSensor extends BaseSensor implements Event, AnrListener, CrashEventListener {
    private InterceptorChain traceCollector;
    private boolean mainTraceEnabled;
    private final int maxMainThreadStacks;
    private boolean crashed;

    /**
     * Registers for both ANR and crash sources so that onCrash can suppress later ANRs. The
     * tracing flag and the stack limit are read once here, so later setting changes do not reach
     * this instance.
     */
    public AnrSensor(AppState appState, SystemServices system, MeasurementsSource measurements) {
        super(appState, system, measurements);
        this.system.getLogger().log("AnrSensor", LogLevel.Basic, "AnrSensor registering for source");
        super.registerListener(appState.getAnrEventSource());
        super.registerListener(appState.getCrashEventSource());
        this.traceCollector = new InterceptorChain(system, this.appState);
        this.traceCollector.registerDefaults();
        // Either tracing or profiling selects the path in onAnr that can fall back to the
        // MessageTrace.
        this.mainTraceEnabled = this.measurements.isTracingEnabled() || this.measurements.isProfilingEnabled();
        this.maxMainThreadStacks = system.getSettings().getInt("anr_max_main_thread_stacks");
    }

    /**
     * Marks that an app crash occurred, so later Anrs are ignored
     *
     * @param threadId  The id of the crashed thread
     * @param throwable The throwable of the App crash
     */
    @Override
    public final void onCrash(long threadId, Throwable throwable) {
        // The flag is never cleared, so once a crash is seen every later ANR on this sensor is
        // dropped.
        this.crashed = true;
    }

    /**
     * Collects the traces, stacktrace and anr time into an Anr event and reports it
     *
     * @param message                The message which was received
     * @param message_event_data     The data of the message, may be null
     * @param messageInterceptorData The trace of the message, used when message_event_data is null
     * @param stacktrace             The stack lines and their name
     * @param traces                 The trace of the anr
     * @param time_since_receive_ms  The time since the message was received
     */
    @Override
    public final void onAnr(Message message, MessageEventData message_event_data, MessageTrace messageInterceptorData, Map stacktrace, List traces, long time_since_receive_ms) {
        // Any Throwable is caught and logged, so a failure while building or reporting an ANR
        // never reaches the caller.
        try {
            if (this.crashed) {
                this.system.getLogger().log("AnrSensor", LogLevel.Debug, "Ignoring ANR because a crash occurred");
            } else {
                AnrReport anr;
                EventContext context;
                // With tracing on, message_event_data is used when present and the MessageTrace
                // otherwise. With tracing off, message_event_data is used directly; a null there
                // throws inside the AnrReport constructor and ends in the outer catch.
                if (this.mainTraceEnabled) {
                    if (message_event_data != null) {
                        context = this.traceCollector.intercept(message);
                        anr = new AnrReport(0L, traces, stacktrace, message_event_data, context, this.measurements, this.appState, this.maxMainThreadStacks, time_since_receive_ms, System.currentTimeMillis());
                    } else {
                        anr = new AnrReport(0L, traces, stacktrace, messageInterceptorData, this.measurements, this.appState, this.maxMainThreadStacks, time_since_receive_ms, System.currentTimeMillis());
                    }
                } else {
                    context = this.traceCollector.intercept(message);
                    anr = new AnrReport(0L, traces, stacktrace, message_event_data, context, this.measurements, this.appState, this.maxMainThreadStacks, time_since_receive_ms, System.currentTimeMillis());
                }

                // Fills in sdkVersion and the timestamp, which is zero until this call.
                this.decorate(anr);
                // Asks for the last known location no older than one hour. For example, a now of
                // 7,200,000 ms gives a cutoff of 3,600,000 ms.
                anr.setLocation(this.system.getModules().getLocationStore().getLastKnownLocation(-1, DiagnosticsUtils.nowMillis() - TimeUnit.HOURS.toMillis(1L)));

                try {
                    // A JSON failure here is rethrown and lands in the outer catch, so the report
                    // is never handed to the lifecycle.
                    this.system.getLogger().log("AnrSensor", LogLevel.Basic, "ANR: " + anr.buildJson(false));
                } catch (JSONException e) {
                    throw new JsonFailureException("Failed to get json in anr", e);
                }

                this.system.getLifecycle().enqueue(anr);
            }
        } catch (Throwable throwable) {
            this.system.getLogger().log("AnrSensor", LogLevel.Basic, "error while creating ANR event", throwable);
        }
    }
}
