/*
 * Holds the engine's view of the app: the package info, the user class and zone, which the
 * controller changes, the crash handler, monitors built on first use, and a list of script events.
 * Script events go through the reporter set by setReporter, so it must be set before onEvent or
 * flushPending are called. The constructor registers the UI monitor for activity callbacks on the
 * application.
 */
package com.syrotor.lite.measurements.app;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.syrotor.lite.events.sender.EventReporter;
import com.syrotor.lite.measurements.app.activity.ActivityMonitor;
import com.syrotor.lite.measurements.app.anr.AnrSource;
import com.syrotor.lite.measurements.app.asynctask.AsyncTaskHook;
import com.syrotor.lite.measurements.app.crash.CrashFolderProvider;
import com.syrotor.lite.measurements.app.crash.CrashHandler;
import com.syrotor.lite.measurements.app.crash.CrashListener;
import com.syrotor.lite.measurements.app.messages.MessageQueueMonitor;
import com.syrotor.lite.measurements.app.resources.ResourceNameResolver;
import com.syrotor.lite.measurements.app.ui.ForegroundMonitor;
import com.syrotor.lite.measurements.app.ui.UiMonitor;
import com.syrotor.lite.measurements.app.ui.ZoneListener;
import com.syrotor.lite.measurements.app.usage.TrafficMonitor;
import com.syrotor.lite.system.SystemServices;
import com.syrotor.lite.system.interception.MethodInterceptor;
import com.syrotor.lite.threading.EventRegistry;
import com.syrotor.lite.threading.LazyValue;
import com.syrotor.lite.threading.ThreadCpuSampler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * What the engine knows of the app: its package, the user class and zone set through the API,
 * the crash handler, and the script events waiting to be reported.
 */
public class AppState {
    private final Context context;
    private final AppPackageInfo appInfo;
    private final SystemServices system;
    private final CrashHandler crashHandler;
    private final CrashFolderProvider process;
    private final ScriptTracker scriptTracker = new ScriptTracker();
    private final CpuMonitor cpuMonitor = new CpuMonitor();
    /**
     * Script events waiting for flushPending; guarded by this object's lock.
     */
    private final List<String> pendingJavascript = new ArrayList<>();
    /**
     * The LazyValue fields build their object on the first get, not in the constructor.
     */
    private final LazyValue viewIdRegistry;
    private final LazyValue messageMonitor;
    private final LazyValue anrSource;
    private final MethodInterceptor interceptor = new MethodInterceptor();
    private final UiMonitor uiMonitor;
    private final LazyValue asyncTaskHook;
    /**
     * A random UUID made once per AppState, so it stays the same for the whole run.
     */
    private final String sessionId = UUID.randomUUID().toString();
    private final TrafficMonitor trafficMonitor = new TrafficMonitor();
    private final ThreadCpuSampler zoneTracker = new ThreadCpuSampler();
    /**
     * Set once after construction by setReporter; null until then.
     */
    private EventReporter reporter;
    /**
     * Never null: both setters store an empty string for null.
     */
    private volatile String userClass = "";
    private volatile String zone = "";

    public AppState(final Context context, AppPackageInfo appInfo, final SystemServices system, CrashFolderProvider process) {
        this.context = context;
        this.process = process;
        this.appInfo = appInfo;
        this.system = system;
        this.crashHandler = new CrashHandler(system);
        final AppState state = this;
        this.viewIdRegistry = new LazyValue(() -> new ResourceNameResolver(system, state, context));
        this.messageMonitor = new LazyValue(() -> new MessageQueueMonitor(system, state));
        this.anrSource = new LazyValue(() -> new AnrSource(system, state));
        this.asyncTaskHook = new LazyValue(() -> new AsyncTaskHook(system));
        // The context must be an Application instance, or this cast throws ClassCastException.
        this.uiMonitor = new UiMonitor(system, this);
        ((Application) context).registerActivityLifecycleCallbacks(uiMonitor);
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
        // The id of the thread behind the main looper, read anew on each call.
        return Looper.getMainLooper().getThread().getId();
    }

    /**
     * This process's native crash source, with its crash folder.
     */
    public CrashFolderProvider getProcess() {
        return process;
    }

    /**
     * The app's files folder, where native crash folders are kept.
     */
    public String getBaseDir() {
        // Read from the context on each call.
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * This run's id.
     */
    public String getSessionId() {
        return sessionId;
    }

    public UiMonitor getUiMonitor() {
        return uiMonitor;
    }

    public ActivityMonitor getActivityMonitor() {
        return uiMonitor.getActivityMonitor();
    }

    public ForegroundMonitor getForegroundMonitor() {
        return uiMonitor.getForegroundMonitor();
    }

    /**
     * The source of AsyncTask starts and ends, which hooks AsyncTask's executor on its first use.
     */
    public EventRegistry getAsyncTaskEvents() {
        // The first call builds the hook; every call after that returns the same one.
        return (AsyncTaskHook) asyncTaskHook.get();
    }

    /**
     * The hook that lets the message monitor see each main-thread message.
     */
    public MethodInterceptor getInterceptor() {
        return interceptor;
    }

    /**
     * The monitor of main-thread messages, started by its first use.
     */
    public MessageQueueMonitor getMessageMonitor() {
        return (MessageQueueMonitor) messageMonitor.get();
    }

    public void startMonitoring() {
        // Calling the getter is enough to build and start the message monitor.
        getMessageMonitor();
    }

    /**
     * The source of ANR events: the watchdog of main-thread messages, started by its first use.
     */
    public EventRegistry getAnrEventSource() {
        return (AnrSource) anrSource.get();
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
        // A null user class is stored as an empty string.
        this.userClass = userClass == null ? "" : userClass;
    }

    public String getZone() {
        return zone;
    }

    /**
     * Sets the zone and tells the zone listeners.
     */
    public void setZone(String zone) {
        // Listeners are told on every call, even when the zone does not change.
        final String now = zone == null ? "" : zone;
        this.zone = now;
        zoneTracker.fire(listener -> ((ZoneListener) listener).onZoneChanged(now));
    }

    public EventRegistry getZoneTracker() {
        return zoneTracker;
    }

    public TrafficMonitor getTrafficMonitor() {
        return trafficMonitor;
    }

    /**
     * The name of the app's main process, its package name, which all of the app's processes
     * share.
     */
    public String getProcessName() {
        return appInfo.getPackageName();
    }

    /**
     * Keeps a script event to be reported by the next flushPending.
     */
    public synchronized void onJavascript(String jsEvent) {
        // Synchronized with the copy in flushPending, so no event is lost between copy and clear.
        pendingJavascript.add(jsEvent);
    }

    /**
     * Reports a script stack at once: its first line is the message, the others are its frames.
     */
    public void onEvent(String stacktrace) {
        // For example "Error: x\n  at a\n  at b" gives the message "Error: x" and the frames "at
        // a" and "at b"; blank lines are kept as empty frames, a one-line stack gives no frames,
        // and a null stack throws.
        String[] lines = stacktrace.split("\n");
        ArrayList<String> frames = new ArrayList<>();
        for (int i = 1; i < lines.length; i++) {
            frames.add(lines[i].trim());
        }
        reporter.sendJavascriptStack(lines[0], frames);
    }

    /**
     * Reports the kept script events that were not reported yet.
     */
    public void flushPending() {
        List<String> pending;
        synchronized (this) {
            // The list is copied and cleared under the lock, then sent outside it, so onJavascript
            // never waits on a send; events added during the send wait for the next flush.
            pending = new ArrayList<>(pendingJavascript);
            pendingJavascript.clear();
        }
        for (String jsEvent : pending) {
            reporter.sendJavascript(jsEvent);
            // Each event is added to the script tracker only after it was sent.
            scriptTracker.add(jsEvent);
        }
    }

    /**
     * Uploads the queued reports now.
     */
    public void sendQueued() {
        // The same upload call initialize makes at start.
        system.getLifecycle().sendNow(false);
    }
}
