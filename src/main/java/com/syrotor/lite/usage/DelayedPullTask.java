/*
 * Runs on the system's scheduler, unschedules itself and then collects network usage, so it acts
 * once even when scheduled to repeat.
 */
package com.syrotor.lite.usage;

import com.syrotor.lite.system.ScheduledTask;

/**
 * Once, thirty seconds after start: collects the network usage of the app's start-up.
 */
final class DelayedPullTask implements ScheduledTask {
    private final NetworkUsageSensor sensor;

    DelayedPullTask(NetworkUsageSensor sensor) {
        this.sensor = sensor;
    }

    @Override
    public void run() {
        sensor.system.getScheduler().cancel(this);
        sensor.collectNetworkUsage();
    }
}
