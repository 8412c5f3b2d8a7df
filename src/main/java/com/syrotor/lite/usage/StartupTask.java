/*
 * Collects network usage, then clears the sensor's firstRun flag. The flag is cleared only after
 * the collect returns.
 */
package com.syrotor.lite.usage;

/**
 * After start: collects the network usage since the counters an earlier run kept.
 */
final class StartupTask implements Runnable {
    private final NetworkUsageSensor sensor;

    StartupTask(NetworkUsageSensor sensor) {
        this.sensor = sensor;
    }

    @Override
    public void run() {
        sensor.collectNetworkUsage();
        sensor.firstRun = false;
    }
}
