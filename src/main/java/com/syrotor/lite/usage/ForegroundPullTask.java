/*
 * A Runnable that asks the sensor to collect network usage. It holds no state besides the sensor.
 */
package com.syrotor.lite.usage;

/**
 * When the app comes to the foreground: collects the network usage of the background time.
 */
final class ForegroundPullTask implements Runnable {
    private final NetworkUsageSensor sensor;

    ForegroundPullTask(NetworkUsageSensor sensor) {
        this.sensor = sensor;
    }

    @Override
    public void run() {
        sensor.collectNetworkUsage();
    }
}
