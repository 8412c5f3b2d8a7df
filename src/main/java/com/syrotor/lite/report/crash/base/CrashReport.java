/*
 * Report type for crashes, built either from live app state or, for subclasses, from JSON through
 * the protected constructor. Its JSON adds the crash type, report id, thread name and frames to
 * the base report's, and StackEvent.framesJson encodes the frames.
 */
package com.syrotor.lite.report.crash.base;

import com.syrotor.lite.events.model.base.StackEvent;
import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.measurements.sources.MeasurementsSource;
import com.syrotor.lite.report.BaseReport;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A crash report: the crashing frames of a Java crash, or of a native one in the subclass.
 */
public class CrashReport extends BaseReport {
    public String reportId;
    public ArrayList stackTrace;
    private boolean fatal;
    private String threadName;

    public CrashReport(ArrayList stack, MeasurementsSource source, AppState appState, boolean fatal, String uuid, Thread thread) {
        // Package info, user class and zone are copied from app state at construction, so they
        // describe the moment of the crash.
        this.packageInfo = appState.getAppInfo();
        this.userClass = appState.getUserClass();
        this.zone = appState.getZone();
        this.stackTrace = stack;
        this.fatal = fatal;
        this.reportId = uuid;
        // Only the thread's name is kept. A null thread leaves it null, and putOpt then leaves out
        // the thread key.
        this.threadName = thread == null ? null : thread.getName();
    }

    /**
     * Fills in only what BaseReport reads from the JSON. This class's private fields keep their
     * defaults, so fatal is false and threadName is null.
     */
    protected CrashReport(JSONObject json) {
        super(json);
    }

    /**
     * Written as crash_type in the JSON.
     */
    public String getCrashType() {
        return "java";
    }

    public boolean isJavaCrash() {
        return true;
    }

    @Override
    public String getEventName() {
        return "crash";
    }

    @Override
    public boolean isFatal() {
        return fatal;
    }

    @Override
    protected JSONObject buildJson(boolean encode) throws JSONException {
        JSONObject json = super.buildJson(encode);
        json.put("crash_type", getCrashType());
        // putOpt leaves out report_id when it is null, and does the same for the thread below.
        json.putOpt("report_id", reportId);
        json.putOpt("thread", threadName);
        // The stacktrace key is written only when frames are present, and the encode flag passes
        // straight through to the frame encoder.
        if (stackTrace != null) {
            json.put("stacktrace", StackEvent.framesJson(stackTrace, encode));
        }
        return json;
    }
}
