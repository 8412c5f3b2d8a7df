package com.syrotor.lite.measurements.app;

import android.content.Context;
import android.os.Looper;

import com.syrotor.lite.events.sender.EventReporter;
import com.syrotor.lite.measurements.app.crash.CrashHandler;
import com.syrotor.lite.measurements.app.crash.CrashListener;
import com.syrotor.lite.measurements.app.resources.ResourceNameResolver;
import com.syrotor.lite.system.SystemServices;
import com.syrotor.lite.threading.EventRegistry;
import com.syrotor.lite.threading.Factory;
import com.syrotor.lite.threading.LazyValue;

import java.util.ArrayList;
import java.util.List;

/**
 * What the engine knows of the app: its package, the user class and zone set through the API,
 * the crash handler, and the script events waiting to be reported.
 */
public class AppState {
    private final Context context;
    private final AppPackageInfo appInfo;
    private final SystemServices system;
    private final CrashHandler crashHandler;
    private final ScriptTracker scriptTracker = new ScriptTracker();
    private final CpuMonitor cpuMonitor = new CpuMonitor();
    private final List<String> pendingJavascript = new ArrayList<>();
    private final LazyValue viewIdRegistry;
    private EventReporter reporter;
    private volatile String userClass = "";
    private volatile String zone = "";

    public AppState(final Context context, AppPackageInfo appInfo, final SystemServices system) {
        this.context = context;
        this.appInfo = appInfo;
        this.system = system;
        this.crashHandler = new CrashHandler(system);
        final AppState state = this;
        this.viewIdRegistry = new LazyValue(new Factory() {
            @Override
            public Object create() {
                return new ResourceNameResolver(system, state, context);
            }
        });
    }

    /**
     * The reporter that pending script events go to.
     */
    public void setReporter(EventReporter reporter) {
        this.reporter = reporter;
    }

    public Context getContext() {
        return context;
    }

    public AppPackageInfo getAppInfo() {
        return appInfo;
    }

    public long getMainThreadId() {
        return Looper.getMainLooper().getThread().getId();
    }

    public CpuMonitor getCpuMonitor() {
        return cpuMonitor;
    }

    public ResourceNameResolver getViewIdRegistry() {
        return (ResourceNameResolver) viewIdRegistry.get();
    }

    public CrashListener getCrashHandler() {
        return crashHandler;
    }

    /**
     * The source of crash events: uncaught exceptions and reported crashes.
     */
    public EventRegistry getCrashEventSource() {
        return crashHandler;
    }

    public ScriptTracker getScriptTracker() {
        return scriptTracker;
    }

    public String getUserClass() {
        return userClass;
    }

    public void setUserClass(String userClass) {
        this.userClass = userClass == null ? "" : userClass;
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone == null ? "" : zone;
    }

    /**
     * Keeps a script event to be reported by the next flushPending.
     */
    public synchronized void onJavascript(String jsEvent) {
        pendingJavascript.add(jsEvent);
    }

    /**
     * Reports a script stack at once: its first line is the message, the others are its frames.
     */
    public void onEvent(String stacktrace) {
        String[] lines = stacktrace.split("\n");
        ArrayList<String> frames = new ArrayList<>();
        for (int i = 1; i < lines.length; i++) {
            frames.add(lines[i].trim());
        }
        reporter.sendJavascriptStack(lines[0], frames);
        scriptTracker.add(stacktrace);
    }

    /**
     * Reports the kept script events that were not reported yet.
     */
    public void flushPending() {
        List<String> pending;
        synchronized (this) {
            pending = new ArrayList<>(pendingJavascript);
            pendingJavascript.clear();
        }
        for (String jsEvent : pending) {
            reporter.sendJavascript(jsEvent);
            scriptTracker.add(jsEvent);
        }
    }

    /**
     * Uploads the queued reports now.
     */
    public void sendQueued() {
        system.getLifecycle().sendNow(false);
    }
}
