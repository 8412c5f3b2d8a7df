/*
 * Watches CPU use while the app is in the background and reports measuring windows whose average
 * load is high. Going to the background starts a run. A task on one executor takes baseline CPU
 * and per-thread readings, and the sensor schedules itself as a ticker with checkIntervalSeconds.
 * Each tick before the window end records the process share of total CPU with the main thread's
 * stacks, and hands per-thread sampling to a second executor. The first tick after the window end
 * averages the samples and may report. Coming to the foreground, reaching eventsQuantity reports,
 * or turning the setting off stops the ticks. The executor tasks write this sensor's
 * package-visible fields directly.
 */
package com.syrotor.lite.report.cpu;

import com.syrotor.javascript.DiagnosticsUtils;
import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.measurements.app.ui.LifecycleListener;
import com.syrotor.lite.measurements.sources.MeasurementsSource;
import com.syrotor.lite.report.BaseSensor;
import com.syrotor.lite.system.SettingsListener;
import com.syrotor.lite.system.SystemServices;
import com.syrotor.lite.system.Ticker;
import com.syrotor.lite.system.logging.LogLevel;
import com.syrotor.lite.threading.ThreadCpuSampler;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundCpuSensor extends BaseSensor implements LifecycleListener, SettingsListener, Ticker {
    /**
     * The process and total CPU readings from the previous tick or from the baseline task. Each
     * new sample's load is computed from the difference against them.
     */
    double previousProcessCpu;
    double previousTotalCpu;
    /**
     * The most per-thread entries CpuThreadsUpdateTask keeps before it drops threads with low
     * jiffies.
     */
    int threadsListMaxSize;
    private int checkIntervalSeconds;
    /**
     * True from onBackground until the foreground or the event cap, so a second background
     * callback cannot start a parallel run.
     */
    private boolean collecting;
    private int alertLowerLimit;
    private int measureUptime;
    private int mostLoadedThreadsQuantity;
    private int eventsQuantity;
    /**
     * The time the current run began, sent as the screen-off timestamp of every event in that run.
     */
    private long lastCheckTime;
    /**
     * Per-tick ThreadLoad samples, each holding a process load fraction and the main-thread
     * stacks. They are cleared at every window end.
     */
    private List loadSamples = new LinkedList();
    /**
     * The latest per-thread readings, written by CpuThreadsUpdateTask. previousThreadSamples is
     * the baseline they are diffed against.
     */
    List threadsSamples = new LinkedList();
    List previousThreadSamples = new LinkedList();
    /**
     * The end of the current measuring window in milliseconds, measureUptime seconds after the
     * window starts.
     */
    private long nextReportTime;
    private final long mainThreadId;
    private ExecutorService samplingExecutor;
    private ExecutorService threadsExecutor;
    /**
     * The number of events sent in the current background run. It is reset on the foreground and
     * compared with eventsQuantity in onTick.
     */
    private int reportedCount = 0;

    @Override
    public final void onSettingChanged(final String setting, final Object value) {
        try {
            if (!this.system.getSettings().getBoolean("background_cpu_sensor")) {
                this.system.getScheduler().cancel(this);
                this.appState.getUiMonitor().unregister(this);
                // Nothing starts the sensor again, so its executors end with it.
                this.samplingExecutor.shutdown();
                this.threadsExecutor.shutdown();
            }
        } catch (Throwable th) {
        }
    }

    @Override
    public final void onForeground() {
        this.system.getScheduler().cancel(this);
        this.collecting = false;
        this.reportedCount = 0;
        clearSamples();
    }

    private void clearSamples() {
        this.previousThreadSamples.clear();
        this.threadsSamples.clear();
        this.loadSamples.clear();
    }

    @Override
    public final void onBackground() {
        if (!this.collecting) {
            try {
                this.threadsExecutor.execute(new CpuThreadsSamplingTask(this));
            } catch (Throwable th) {
            }
            this.lastCheckTime = this.system.getCurrentTime();
            this.system.getScheduler().schedule(this, this.checkIntervalSeconds);
            this.collecting = true;
            this.nextReportTime = this.lastCheckTime + ((long) (this.measureUptime * 1000));
        }
    }

    @Override
    public final void onTick() {
        double d = 0.0;
        try {
            if (this.reportedCount >= this.eventsQuantity) {
                // With the cap reached, ticking stops until the next background run schedules it
                // again.
                this.system.getScheduler().cancel(this);
                this.collecting = false;
                clearSamples();
            } else if (this.system.getCurrentTime() > this.nextReportTime) {
                // Measuring window is over: average the collected samples and report high load
                if (this.loadSamples.size() != 0) {
                    if (this.loadSamples.size() != 0) {
                        // Sums the load fractions. For example, samples of 0.2, 0.4 and 0.3 sum to
                        // 0.9, and dividing by 3 gives 0.3, which becomes 30 after scaling.
                        final Iterator iterator = this.loadSamples.iterator();
                        double sum = 0.0d;
                        while (true) {
                            d = sum;
                            if (!iterator.hasNext()) {
                                break;
                            }
                            sum = ((ThreadLoad) iterator.next()).cpuLoad + d;
                        }
                        d /= this.loadSamples.size();
                    }
                    final double averageLoad = d * 100.0;
                    // An average of 100 or more is neither logged nor reported. Below that, a
                    // report needs at least alertLowerLimit: with a limit of 25, an average of 30
                    // is reported and 20 is only logged.
                    if (averageLoad < 100.0) {
                        this.system.getLogger().log(BackgroundCpuSensor.class.getName(), LogLevel.Debug, "averageCpuLoad: " + averageLoad);
                        if (averageLoad >= this.alertLowerLimit) {
                            reportCpuLoad(averageLoad);
                        }
                    }
                }
                // The next window counts from now, not from the previous end, so a late tick
                // shifts every following window. A window without samples moves on too.
                this.nextReportTime = this.system.getCurrentTime() + 1000 * this.measureUptime;
                clearSamples();
                // Takes a fresh per-thread baseline on the ticking thread for the next window.
                this.previousThreadSamples = ThreadCpuSampler.getThreadsSamples(this.appState);
            } else {
                // Per-thread sampling runs on its own single-thread executor, so queued updates
                // run in order and do not hold up the tick.
                this.samplingExecutor.execute(new CpuThreadsUpdateTask(this));
                final double processCpu = this.appState.getCpuMonitor().getProcessCpuTime();
                final double totalCpu = this.appState.getCpuMonitor().getTotalCpuTime();
                final double processDelta = processCpu - this.previousProcessCpu;
                final double totalDelta = totalCpu - this.previousTotalCpu;
                // A sample is kept only when both counters grew. For example, process 50→80 and
                // total 1000→1300 give 30 / 300 = 0.1. The readings become the new baselines
                // whether or not a sample was kept.
                if (processDelta > 0.0 && totalDelta > 0.0) {
                    final double cpuLoad = processDelta / totalDelta;
                    this.system.getLogger().log(BackgroundCpuSensor.class.getName(), LogLevel.Debug, "cpuLoad: " + cpuLoad);
                    this.loadSamples.add(new ThreadLoad(cpuLoad, DiagnosticsUtils.getThreadStacks(this.mainThreadId)));
                }
                this.previousProcessCpu = processCpu;
                this.previousTotalCpu = totalCpu;
            }
        } catch (Throwable th) {
            // A failure skips only this tick; the schedule stays in place.
            this.system.getLogger().log(BackgroundCpuSensor.class.getName(), LogLevel.Basic, "background CPU check failed", th);
        }
    }

    /**
     * Builds one event from the current window: the top threads chosen by ThreadCpuSampler from
     * the latest per-thread readings, and each sample's main-thread stacks with consecutive
     * repeats removed. It then enqueues the event on the lifecycle and counts it against
     * eventsQuantity.
     */
    private void reportCpuLoad(final double averageLoad) {
        final List list = new LinkedList();
        final List topLoadedThreads = ThreadCpuSampler.getTopLoadedThreads(this.threadsSamples, this.mostLoadedThreadsQuantity, this.checkIntervalSeconds, this.system);
        final Iterator iterator = this.loadSamples.iterator();
        while (iterator.hasNext()) {
            list.add(((ThreadLoad) iterator.next()).stackTrace);
        }
        final CpuSampleEvent cpuSampleEvent = new CpuSampleEvent(this.appState, this.measurements, averageLoad, this.lastCheckTime, DiagnosticsUtils.removeConsecutiveDuplicates(list), topLoadedThreads);
        cpuSampleEvent.setTimestamp(this.system.getCurrentTime());
        // Markers of the last hour
        cpuSampleEvent.setRecords(this.system.getModules().getMarkerStore().findMarkers(-1, Long.valueOf(DiagnosticsUtils.nowMillis() - 3600000L)));
        this.system.getLifecycle().enqueue(cpuSampleEvent);
        ++this.reportedCount;
    }

    /**
     * Reads every limit once and listens for changes to each setting key. If the app is already in
     * the background, it starts a run at once instead of waiting for a transition.
     */
    public BackgroundCpuSensor(AppState appState, SystemServices systemServices, MeasurementsSource measurements) {
        super(appState, systemServices, measurements);
        this.registerListener(appState.getUiMonitor());
        this.mainThreadId = appState.getMainThreadId();
        // Two separate single-thread executors are used: one for the baseline task and one for the
        // per-tick thread updates.
        this.samplingExecutor = Executors.newSingleThreadExecutor();
        this.threadsExecutor = Executors.newSingleThreadExecutor();
        systemServices.getSettings().addListener("background_cpu_sensor", this);
        systemServices.getSettings().addListener("background_cpu_alert_lower_limit", this);
        systemServices.getSettings().addListener("background_cpu_check_interval", this);
        systemServices.getSettings().addListener("background_cpu_measure_uptime", this);
        systemServices.getSettings().addListener("background_cpu_most_loaded_threads_quantity", this);
        systemServices.getSettings().addListener("background_cpu_events_quantity", this);
        systemServices.getSettings().addListener("background_cpu_threads_list_max_size", this);
        this.checkIntervalSeconds = systemServices.getSettings().getInt("background_cpu_check_interval");
        this.alertLowerLimit = systemServices.getSettings().getInt("background_cpu_alert_lower_limit");
        this.measureUptime = systemServices.getSettings().getInt("background_cpu_measure_uptime");
        this.mostLoadedThreadsQuantity = systemServices.getSettings().getInt("background_cpu_most_loaded_threads_quantity");
        this.eventsQuantity = systemServices.getSettings().getInt("background_cpu_events_quantity");
        this.threadsListMaxSize = systemServices.getSettings().getInt("background_cpu_threads_list_max_size");
        if (!appState.getUiMonitor().isInForeground()) {
            this.onBackground();
        }
    }
}
