/*
 * A Runnable that hands the whole job to the sensor's snapshotUsage, keeping no state besides the
 * sensor.
 */
package com.syrotor.lite.usage;

/**
 * Closes the usage period: its CPU, active and engagement time become a usage report.
 */
final class PullUsageTask implements Runnable {
    private final NetworkUsageSensor sensor;

    PullUsageTask(NetworkUsageSensor sensor) {
        this.sensor = sensor;
    }

    @Override
    public void run() {
        sensor.snapshotUsage();
    }
}
