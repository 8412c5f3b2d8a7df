/*
 * On each scheduler run, asks the foreground listener to collect network usage. It does so only
 * once the sensor has run longer than thirty seconds, so runs before the start-up pull do nothing.
 */
package com.syrotor.lite.usage;

import com.syrotor.lite.measurements.app.ForegroundListener;
import com.syrotor.lite.system.ScheduledTask;

/**
 * Every half pull interval, once the start-up pull is due: collects the network usage.
 */
final class PeriodicPullTask implements ScheduledTask {
    /**
     * The same 30 000 ms given in the class comment for the start-up pull.
     */
    private static final long START_UP_MS = 30000L;
    private final NetworkUsageSensor sensor;
    private final ForegroundListener listener;

    PeriodicPullTask(NetworkUsageSensor sensor, ForegroundListener listener) {
        this.sensor = sensor;
        this.listener = listener;
    }

    @Override
    public void run() {
        if (NetworkUsageSensor.hasRunLongerThan(sensor, START_UP_MS)) {
            listener.collectNetworkUsage();
        }
    }
}
