/*
 * Measures the app's network traffic and its CPU and foreground time, and enqueues UsageEvent
 * reports. collectNetworkUsage compares the traffic monitor's snapshot with counters kept in
 * preferences, under a cross-process lock. snapshotUsage reports the CPU change, active time and
 * foreground time since the last baseline and then moves the baseline forward. The constructor
 * starts threads running PullLoopTask and StartupTask, schedules periodic and delayed pulls, and
 * registers for foreground, zone and lifecycle callbacks. The fields lastPullTime,
 * foregroundStartTime, inForeground and lastTotalBytes are written under the ReentrantLock, and
 * queued work runs on one executor thread.
 */
package com.syrotor.lite.usage;

import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.measurements.app.ForegroundListener;
import com.syrotor.lite.measurements.app.usage.TrafficSnapshot;
import com.syrotor.lite.measurements.sources.MeasurementsSource;
import com.syrotor.lite.measurements.app.ui.ZoneListener;
import com.syrotor.lite.report.BaseSensor;
import com.syrotor.lite.report.Reportable;
import com.syrotor.lite.system.ResetListener;
import com.syrotor.lite.system.SystemServices;
import com.syrotor.lite.system.SystemStateListener;
import com.syrotor.lite.system.logging.LogLevel;
import com.syrotor.lite.threading.JsonFailureException;
import com.syrotor.lite.threading.ProcessLock;
import com.syrotor.lite.handlers.usage.UsageHandler;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

public class NetworkUsageSensor extends BaseSensor
        implements ForegroundListener,
                ZoneListener,
                SystemStateListener,
                ResetListener {

    static String TAG = NetworkUsageSensor.class.getName();

    /**
     * Holds the CPU usage reading from the previous snapshotUsage call; snapshotUsage subtracts it
     * from the current reading and then replaces it. Starts at -1.
     */
    double lastTotalBytes = -1;
    long lastDataTime = 0;
    private long lastPullTime = 0;
    private long foregroundStartTime = 0;
    private boolean inForeground = false;

    boolean firstRun = true;

    /**
     * Starts empty, so the first callback with any non-empty zone resets the baseline.
     */
    private String currentZone = "";

    /**
     * A single worker thread, so tasks submitted here run one at a time in submission order.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Reentrant, so resetBaseline can hold it while snapshotUsage locks it again inside.
     */
    private ReentrantLock lock;

    private PeriodicPullTask periodicTask;

    public NetworkUsageSensor(
            AppState appState,
            SystemServices system,
            MeasurementsSource measurements) {
        super(appState, system, measurements);

        // A JsonFailureException, for example from a settings read, ends setup at that point
        // without being rethrown.
        try {
            final int INTERVAL_SECONDS = this.system.getSettings().getInt(
                            "USAGE_NETWORK_BYTES_PULL_INTERVAL_SECONDS");

            final int NUM_INTERVALS = this.system.getSettings().getInt(
                            "USAGE_NETWORK_PULL_INTERVALS_THRESH");

            this.system.getTransport().registerHandler("usage", new UsageHandler(this.system));

            // Defaults to 0 when no value was ever stored.
            this.lastDataTime = this.system.getModules().getPreferences()
                    .getLong("LAST_NETWORK_DATA_TIME", 0L);
            this.lastPullTime = this.system.getCurrentTime();

            this.lock = new ReentrantLock();

            Thread thread = new Thread(
                    new PullLoopTask(
                            this,
                            INTERVAL_SECONDS,
                            NUM_INTERVALS));
            thread.setDaemon(true);
            thread.start();

            registerListener(appState.getUiMonitor());
            registerListener(appState
                    .getZoneTracker());

            periodicTask = new PeriodicPullTask(this, this);
            this.system.getScheduler().schedule(
                    periodicTask,
                    INTERVAL_SECONDS / 2);

            Thread thread2 = new Thread(new StartupTask(this));
            thread2.setName("postStartupInitialization thread");
            thread2.setDaemon(true);
            thread2.start();

            this.system.getLifecycle().register(this);

            this.system.getScheduler().schedule(new DelayedPullTask(this), 30);
        }
        catch (JsonFailureException ex) {
            // ignored
        }
    }

    // true once more than durationMs has passed since the engine started
    static boolean hasRunLongerThan(NetworkUsageSensor sensor, long durationMs) {
        // A durationMs of 0 always gives false, whatever the uptime.
        return durationMs != 0L
                && sensor.system.getCurrentTime() - sensor.system.getEngineStartTime() > durationMs;
    }

    /**
     * Reports the usage gathered so far through snapshotUsage, then restarts the active-time
     * window from now. A foregroundStartTime of -1 marks the app as in the background. The lock is
     * taken twice and released twice, once for each hold.
     */
    final void resetBaseline() {
        lock.lock();
        snapshotUsage();
        lock.lock();
        lastPullTime = this.system.getCurrentTime();
        inForeground = appState.getUiMonitor().isInForeground();
        if (inForeground) {
            foregroundStartTime = this.system.getCurrentTime();
        }
        else {
            foregroundStartTime = -1;
        }
        lock.unlock();

        lock.unlock();
    }

    @Override
    public final void collectNetworkUsage() {
        ProcessLock channel = this.system.openProcessLock(
                this.appState.getProcessName(),
                "/syrotor/network");
        // If another holder has the named lock, the method returns without collecting or
        // reporting.
        if (channel.tryAcquire()) {
            try {
                // The previous counters come from preferences, so the delta spans the time since
                // the last saved snapshot, even across processes.
                TrafficSnapshot oldTrafficSnapshot =
                        new TrafficSnapshot(this.system.getModules().getPreferences()
                                .getLong("LAST_NETWORK_RX", 0L),
                                this.system.getModules().getPreferences()
                                        .getLong("LAST_NETWORK_TX", 0L));
                this.lastDataTime = this.system.getModules().getPreferences()
                        .getLong("LAST_NETWORK_DATA_TIME", 0L);

                this.system.getLogger().log(
                        TAG,
                        LogLevel.Debug,
                        "Old Stats: " + oldTrafficSnapshot.getRxBytes()
                                + ", " + oldTrafficSnapshot.getTxBytes());
                TrafficSnapshot newTrafficSnapshot = appState.getTrafficMonitor().getSnapshot();

                if (newTrafficSnapshot != null) {
                    // For example, stored counters of 1000 rx and 200 tx with current counters of
                    // 1500 and 260 give a delta of 500 and 60.
                    TrafficSnapshot delta = new TrafficSnapshot(
                            newTrafficSnapshot.getRxBytes()
                                    - oldTrafficSnapshot.getRxBytes(),
                            newTrafficSnapshot.getTxBytes()
                                    - oldTrafficSnapshot.getTxBytes());

                    this.system.getLogger().log(
                            TAG,
                            LogLevel.Debug,
                            "Delta Stats: " + delta.getRxBytes() + ", "
                                    + delta.getTxBytes());
                    boolean toReport = false;
                    // Totals above USAGE_NETWORK_MIN_BW are reported. A smaller positive total is
                    // reported only once USAGE_NETWORK_MAX_TIME_FOR_MIN_BW_SEC seconds have passed
                    // since lastDataTime. Before that, the method returns without saving a
                    // snapshot, so the small amount keeps adding up. A zero or negative total
                    // saves the new snapshot without a report.
                    if (delta.getRxBytes() + delta.getTxBytes() >
                            this.system.getSettings().getLong("USAGE_NETWORK_MIN_BW")) {
                        // worth to report.
                        toReport = true;
                    }
                    else if (delta.getRxBytes() + delta.getTxBytes() > 0) {
                        // did the device use any data at all
                        double timeItTook = (this.system.getCurrentTime()
                                - this.lastDataTime) / 1000.0;
                        // Elapsed time is in seconds; for example, 30 s against a limit of 60
                        // returns early, while 90 s is reported.
                        if (timeItTook < this.system.getSettings()
                                .getLong("USAGE_NETWORK_MAX_TIME_FOR_MIN_BW_SEC")) {
                            // This early return skips the release at the end of the try block, so
                            // the lock is released here.
                            channel.release();
                            return;
                        }
                        toReport = true;
                    }

                    long eventStartTime = this.lastDataTime;
                    this.system.getCurrentTime();
                    long lastForegroundTime = this.system.getModules().getPreferences()
                                    .getLong("LAST_TIME_FORGROUND", 0L);

                    // Counts as background when no foreground time was ever stored or when the
                    // last data time is later than it; data at 5000 with a foreground time of 4000
                    // is background.
                    boolean background = lastForegroundTime == 0 ? true
                            : this.lastDataTime > lastForegroundTime;

                    try {
                        // The snapshot is saved asynchronously on the executor, and a rejected
                        // task is ignored.
                        executor.execute(
                                new SaveSnapshotTask(
                                        this,
                                        newTrafficSnapshot));
                    }
                    catch (Exception ex) {
                    }

                    this.system.getLogger().log(
                            TAG,
                            LogLevel.Debug,
                            "New Stats: " + newTrafficSnapshot.getRxBytes() + ", "
                                    + newTrafficSnapshot.getTxBytes());
                    if (toReport) {
                        // The -1 for both cpuJiffies and activeTime makes UsageEvent.buildJson
                        // write only the network section.
                        UsageEvent event = new UsageEvent(
                                -1,
                                delta,
                                this.appState.getAppInfo(),
                                -1,
                                0,
                                0,
                                eventStartTime,
                                0,
                                background,
                                this.measurements.getLocationProvider().getLocation(),
                                this.appState.getUserClass(),
                                this.appState.getZone());
                        populateReport(event);
                        this.system.getLifecycle().enqueue(event);
                    }
                }
                channel.release();
            }
            catch (Exception ex) {
                String error = "Exception while getting network usage"
                        + ex.getMessage();
                this.system.getLogger().log(TAG, LogLevel.Basic, error, ex);
                // The lock is released on every exception path as well.
                channel.release();
            }
        }
    }

    @Override
    public final void onActivated(Reportable reportable) {
    }

    @Override
    public final void onDeactivated(Reportable reportable) {
    }

    @Override
    public final void onZoneChanged(String zone) {
        // A repeated notification for the current zone is ignored.
        if (!zone.equals(currentZone)) {
            currentZone = zone;
            this.system.getLogger().log(TAG, LogLevel.Debug, "Zone Changed - flushing...");
            resetBaseline();
        }
    }

    @Override
    public final void onForegroundStart() {
        lock.lock();
        // Checking the flag under the lock makes repeated foreground starts a no-op until
        // snapshotUsage clears the flag.
        if (inForeground) {
            lock.unlock();
            return;
        }
        try {
            foregroundStartTime = this.system.getCurrentTime();
            inForeground = true;
            executor.execute(new ForegroundPullTask(this));
        }
        catch (Exception e) {
        }
        finally {
            lock.unlock();
        }
    }

    @Override
    public final void snapshotUsage() {
        double engagementTime = 0;
        double activeTime = 0;

        double cpu_delta = 0;
        lock.lock();
        // The flag is cleared first, so any foreground start after this point counts as a new
        // period.
        inForeground = false;

        try {

            double current_cpu = appState.getCpuMonitor().getCpuUsage();
            cpu_delta = current_cpu - lastTotalBytes;

            long now = this.system.getCurrentTime();

            // For example, a lastPullTime of 10000 and a now of 70000 give 60000 ms, which is sent
            // as 60.0 seconds.
            activeTime = (now - lastPullTime);
            // A value of -1 or 0 means no foreground period is running, so engagement stays at 0.
            if (foregroundStartTime > 0) {
                engagementTime = (now - foregroundStartTime);
            }

            lastTotalBytes = current_cpu;

        }
        catch (Exception e) {
            // If the CPU read fails, the lock is released and no event is sent; the baselines stay
            // as they were.
            lock.unlock();
            return;
        }

        lock.unlock();
        try {
            UsageEvent event = new UsageEvent(
                    cpu_delta * 100,
                    null,
                    this.appState.getAppInfo(),
                    activeTime / 1000.0,
                    engagementTime / 1000.0,
                    lastPullTime,
                    0,
                    1,
                    false,
                    this.measurements.getLocationProvider().getLocation(),
                    this.appState.getUserClass(),
                    this.appState.getZone());
            populateReport(event);
            this.system.getLifecycle().enqueue(event);

            // Baselines move forward only after a successful submit. A failure leaves them, so the
            // next snapshot covers the longer span.
            // Under the lock, so a foreground start since this snapshot keeps its start time.
            lock.lock();
            lastPullTime = this.system.getCurrentTime();
            if (!inForeground) {
                foregroundStartTime = -1;
            }
            lock.unlock();
        }
        catch (Exception ex) {
        }
    }

    public final void pullUsageIfForeground() {

        // A pull is queued only while the UI monitor reports the app in the foreground.
        if (this.appState.getUiMonitor().isInForeground()) {
            try {
                this.executor.execute(new PullUsageTask(this));
            }
            catch (Exception ex) {
            }
        }
    }

    @Override
    public final void onReset() {
        this.system.getLogger().log(TAG, LogLevel.Debug, "goingToSend******");
        // Like a zone change, a reset reports the current usage and starts a new baseline.
        resetBaseline();
    }
}
