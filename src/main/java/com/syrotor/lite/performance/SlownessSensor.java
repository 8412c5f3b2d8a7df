/*
 * Watches message processing and enqueues a PerformanceEvent for each completed record whose run
 * time exceeds the processing-time threshold while the app is in the foreground. The constructor
 * listens to the ANR source and the message monitor, starts monitoring, registers the performance
 * transport handler and reads the threshold. onAnr stores a signature of the hung message.
 * onRecordReady drops the next slow record with a matching signature, so one hang is not also
 * reported as slowness. A settings change only raises a flag, and the new threshold is read when
 * the next record arrives.
 */
package com.syrotor.lite.performance;

import android.os.Message;

import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.measurements.app.anr.AnrListener;
import com.syrotor.lite.measurements.app.messages.EventContext;
import com.syrotor.lite.measurements.app.messages.MessageEventData;
import com.syrotor.lite.measurements.app.messages.MessageObserver;
import com.syrotor.lite.measurements.app.messages.MessageTrace;
import com.syrotor.lite.measurements.app.messages.interceptors.InterceptorChain;
import com.syrotor.lite.measurements.app.messages.interceptors.MessageInterceptor;
import com.syrotor.lite.measurements.sources.MeasurementsSource;
import com.syrotor.lite.report.BaseSensor;
import com.syrotor.lite.system.SettingsListener;
import com.syrotor.lite.system.SystemServices;
import com.syrotor.lite.system.logging.LogLevel;
import com.syrotor.lite.threading.ThreadSnapshot;
import com.syrotor.javascript.DiagnosticsUtils;
import com.syrotor.lite.handlers.performance.PerformanceHandler;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reports messages whose processing time exceeds the configured threshold.
 */
public class SlownessSensor extends BaseSensor
        implements AnrListener, MessageObserver, SettingsListener {
    private static final String TAG = SlownessSensor.class.getName();

    /**
     * Resolves a message to an EventContext. The default interceptors are registered first, and
     * the MessageInterceptor is added after them.
     */
    private InterceptorChain messageMatcher = null;
    
    private EventContext pendingMessage = null;
    /**
     * Set by every onAnr and cleared only when a matching slow record is dropped; slow records
     * that do not match leave it set.
     */
    private boolean anrPending;
    /**
     * Null when onAnr had neither event data nor a trace. Neither comparison in onRecordReady can
     * equal null, so nothing is then dropped.
     */
    private String lastStackSignature;
    private long thresholdMs;
    /**
     * Raised by onSettingChanged; onRecordReady reloads thresholdMs when it sees the flag, so the
     * new value applies from the next record on.
     */
    private boolean thresholdChanged = false;
    
    public SlownessSensor(AppState appState, SystemServices system, MeasurementsSource measurements) {
        super(appState, system, measurements);
        
        messageMatcher = new InterceptorChain(this.system, this.appState);
        messageMatcher.registerDefaults();
        messageMatcher.addInterceptor(new MessageInterceptor(system, appState));

        registerListener(appState.getAnrEventSource());
        registerListener(appState
                .getMessageMonitor());
        appState.startMonitoring();
        system.getTransport().registerHandler("performance", new PerformanceHandler(system));

        thresholdMs = system.getSettings().getLong("ProcessingTime Threshold");
        
        // Changes to this key only reach onSettingChanged; the stored thresholdMs is not touched
        // until a record arrives.
        system.getSettings().addListener("ProcessingTime Threshold", this);
    }

    /**
     * No-op; slowness is detected from completed records in onRecordReady instead.
     */
    @Override
	public final void onMessageTimed(Message msg, long startTime) {
    }

    /**
     * No-op for the same reason as onMessageTimed.
     */
    @Override
    public final void onMessage(Message msg) {
    }

    @Override
	public final void onAnr(
        Message message,
        MessageEventData data,
        MessageTrace trace,
        Map stacks,
        List threads,
        long delay) {
        anrPending = true;
        
        if (data != null) {
            // Records with event data are later matched using the same signatureOf rule, so equal
            // data gives equal strings.
            lastStackSignature = signatureOf(data);
        }
        else if (trace == null) {
            lastStackSignature = null;
        }
        else {
            // Callback and object names are joined with no separator; for example, "run" and
            // "Handler" give "runHandler". Records without event data compare their target name to
            // this string.
            lastStackSignature = "";
            if (trace.getCallbackName() != null) {
                lastStackSignature += trace.getCallbackName();
            }
            if (trace.getObjectName() != null) {
                lastStackSignature += trace.getObjectName();
            }
        }
    }
    
    @Override
    public final void onSettingChanged(String setting, Object value) {
        // Ignores which setting and value arrived and simply marks the threshold for reloading.
        thresholdChanged = true;
    }
    
    /**
     * No-op; the sensor does not react to activation changes.
     */
    @Override
	public final void setActive(boolean active) {
    }

	@Override
	public final void onRecordReady(MessageTrace record) {
        // The reload happens before the comparison, so a changed threshold applies to this very
        // record.
        if (thresholdChanged) {
            Long newThreshold = system.getSettings().getLong("ProcessingTime Threshold");
            system.getLogger().log(TAG, 
                    LogLevel.Debug, "Threshold has changed from " + thresholdMs + " to " + newThreshold);
            thresholdMs = newThreshold;
            thresholdChanged = false;
        }

		Long elp = record.getEndTime() - record.getStartTime();
		
        // The comparison is strict. With a 500 ms threshold, a record running from 1000 to 1500 is
        // not reported, but one ending at 1501 is.
        if (elp > thresholdMs) {
            // Background records return before the ANR check, so they never clear anrPending.
            if (!appState.getUiMonitor().isInForeground()) {
                system.getLogger().log(TAG, 
                        LogLevel.Debug, "Dropped slowness event because app was in background");
                return;
            }
            
            if (anrPending) {
                // Is this anr for this event?
                if (record.getEventData() != null) {
                    String signature = signatureOf(record.getEventData());
                    // The signature is non-null here because the event data is non-null. The order
                    // of the equals call avoids calling a method on a null lastStackSignature.
                    if (signature.equals(lastStackSignature)) {
                        anrPending = false;

                        system.getLogger().log(TAG, 
                            LogLevel.Debug, "Dropped performance event because of ANR");
                        return;
                    }
                }
                else {
                    // Records without event data are matched by target name against the
                    // callback-plus-object string built in onAnr.
                    if (record.getTargetName().equals(lastStackSignature)) {
                        anrPending = false;

                        system.getLogger().log(TAG, 
                            LogLevel.Debug, "Dropped performance event because of ANR");
                        return;
                    }
                }
            }
            
            // Queue wait runs from enqueue to start; queued at 900 and started at 1000 gives 100.
            // One record is one sample, so the value is passed as both max and average.
            Long qt = record.getStartTime() - record.getQueueTime();

            try {
                Message msg = record.getMessage();
                // Fallback event data built from the record's object and callback names, used only
                // when the record carries no Message.
                MessageEventData med = new MessageEventData(
                        record.getObjectName(),
                        record.getCallbackName(),
                        null,
                        0,
                        0,
                        0,
                        null
                );

                Long elapsedTimeMs = record.getEndTime()
                        - record.getStartTime();

                // The same wall-clock value serves as the event start time and as the reference
                // time for the stack samples.
                long now = System.currentTimeMillis();

                PerformanceEvent pe = null;
                if (msg != null) {
                    pe = new PerformanceEvent(MessageTrace.toEventData(msg), qt,
                            qt, 1, elapsedTimeMs, elapsedTimeMs, now,
                            measurements, appState, now);
                }
                else {
                    pe = new PerformanceEvent(med, qt, qt, 1,
                            elapsedTimeMs, elapsedTimeMs, now, measurements, appState, now);
                }
                
                // Interception always runs on the record's message. A null result clears the
                // message context and leaves the type unchanged.
                EventContext ec = messageMatcher.intercept(record.getMessage());
                pe.setMessage(ec, ec == null ? null : ec.getDefaultLabel());
                
                // When thread snapshots exist, longestCommonStack chooses the stack from among
                // them; otherwise the record's own stack trace is used.
                if (record.getExtras().size() != 0) {
                    pe.addStackTraces(longestCommonStack(record.getExtras()));
                }
                else {
                    pe.addStackTraces(record.getStackTrace());
                }
                
                // Every snapshot also goes into the sample array, whichever stack was chosen
                // above.
                pe.addStackTraceArray(record.getExtras());

                pe.setStuck(record.isProcessed());

                decorate(pe);

                // stack recorded during the last hour
                pe.addStackTraces(system.getModules().getStackRecorder().getStackTrace(-1,
                        Long.valueOf(
                                DiagnosticsUtils.nowMillis()
                                - 3600000L)));

                system.getLogger().log(TAG, LogLevel.Debug,
                        "Sent Slowness event to queue " + pe.toJson(false));
                // Reached only when every step above succeeded. Any Throwable, including one from
                // toJson in the log line, is logged, and the event is not enqueued.
                system.getLifecycle().enqueue(pe);
                this.pendingMessage = null;
            }
            catch (java.lang.Throwable ex) {
                system.getLogger().log(TAG,
                        LogLevel.Debug,
                        "Exception: " + ex.getMessage(), ex);
            }
		}
	}

    /**
     * Built from the callback, the object, the context description and a non-zero item id, with no
     * separators, like the trace's callback and object names in onAnr.
     * Returns null only for null input. For a record to be dropped, the result must equal the
     * string stored by onAnr.
     */
    private static String signatureOf(MessageEventData ed) {
        String result = null;
        if (ed == null) {
            result = null;
        }
        else {
            result = "";
            if (ed.getCallback() != null) {
                result += ed.getCallback();
            }
            if (ed.getObject() != null) {
                result += ed.getObject();
            }
            if (ed.getContext() != null) {
                if (ed.getContext().getDescription() != null) {
                    result += ed.getContext().getDescription();
                }
                // An item id of 0 adds nothing, so a context with id 0 gives the same signature as
                // one with only its description.
                if (ed.getContext().getItemId() != 0) {
                    result += ed.getContext().getItemId();
                }
            }
        }
        return result;
    }

    /**
     * Returns null for an empty list. Every later snapshot is compared element by element with the
     * first snapshot's stack, and each match lengthens the current run. A non-matching snapshot
     * that ends a run longer than the best so far becomes the returned stack. For example, A, A,
     * A, B returns B with a run of 2, while A, A, A returns the first stack because no run ended.
     */
    private static StackTraceElement[] longestCommonStack(List stacks) {
        StackTraceElement[] result = null;
        
        if (stacks.size() == 0) {
            return result;
        }
        
        StackTraceElement[] current = ((ThreadSnapshot) stacks.get(0)).stackTrace;
        int currentMatchCount = 0;
        int thisMatchCount = 0;

        for (Iterator i = stacks.iterator(); i.hasNext();) {
            ThreadSnapshot ts = (ThreadSnapshot) i.next();
            
            if (result == null) {
                result = ts.stackTrace;
                continue;
            }
            
            // A length mismatch ends the run, just as a differing frame does below.
            if (ts.stackTrace.length != result.length) {
                if (thisMatchCount > currentMatchCount) {
                    current = ts.stackTrace;
                    currentMatchCount = thisMatchCount;
                }
                thisMatchCount = 0;
                continue;
            }
            
            boolean good = true;
            for (int p = 0; p < ts.stackTrace.length; p++) {
                if (!ts.stackTrace[p].equals(result[p])) {
                    good = false;
                    if (thisMatchCount > currentMatchCount) {
                        current = ts.stackTrace;
                        currentMatchCount = thisMatchCount;
                    }
                    thisMatchCount = 0;
                    break;
                }
            }

            if (good) {
                thisMatchCount ++;
            }
        }
        return current;
    }
}
