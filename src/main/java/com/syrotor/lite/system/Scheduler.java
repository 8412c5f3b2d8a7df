/*
 * Keeps at most one periodic job per owner object: each schedule or register call first cancels
 * that owner's earlier job, and the ScheduledFuture is stored by owner so cancel or unregister can
 * stop it. All jobs share one thread, so they run one at a time.
 */
package com.syrotor.lite.system;

import com.syrotor.lite.measurements.app.tasks.SdkTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs the engine's periodic work on one thread of the SDK's own.
 */
public class Scheduler {
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        // A daemon thread, so it does not hold the JVM open at exit; the thread's work is wrapped
        // in SdkTask.
        Thread thread = new Thread(new SdkTask(runnable), "appright-scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<Object, ScheduledFuture<?>> scheduled = new ConcurrentHashMap<>();

    /**
     * Runs the task every periodSeconds, the first time after one period.
     */
    public void schedule(ScheduledTask task, int periodSeconds) {
        every(task, periodSeconds, task::run);
    }

    public void cancel(ScheduledTask task) {
        stop(task);
    }

    /**
     * Ticks the ticker every periodSeconds, the first time after one period.
     */
    public void schedule(Ticker ticker, int periodSeconds) {
        every(ticker, periodSeconds, ticker::onTick);
    }

    public void cancel(Ticker ticker) {
        stop(ticker);
    }

    /**
     * Has the listener process every periodSeconds, the first time after one period.
     */
    public void register(SystemListener listener, int periodSeconds) {
        every(listener, periodSeconds, listener::process);
    }

    public void unregister(SystemListener listener) {
        stop(listener);
    }

    private void every(Object owner, int periodSeconds, Runnable work) {
        stop(owner);
        // At a fixed rate, a run that overruns its period delays the next run instead of
        // overlapping it, and a run that throws stops its job for good; a periodSeconds of 0 or
        // less throws IllegalArgumentException.
        scheduled.put(owner, executor.scheduleAtFixedRate(work, periodSeconds, periodSeconds, TimeUnit.SECONDS));
    }

    private void stop(Object owner) {
        ScheduledFuture<?> future = scheduled.remove(owner);
        if (future != null) {
            // Passing false lets a run already in progress finish.
            future.cancel(false);
        }
    }
}
