/*
 * Sleeps in steps of intervalSeconds and, every intervals steps, asks the sensor to pull usage if
 * the app is in the foreground. It loops until its thread is interrupted.
 */
package com.syrotor.lite.usage;

/**
 * Closes the usage period every number of pull intervals while the app is in the foreground.
 */
final class PullLoopTask implements Runnable {
    private final NetworkUsageSensor sensor;
    private final int intervalSeconds;
    private final int intervals;

    PullLoopTask(NetworkUsageSensor sensor, int intervalSeconds, int intervals) {
        this.sensor = sensor;
        this.intervalSeconds = intervalSeconds;
        this.intervals = intervals;
    }

    @Override
    public void run() {
        int passed = 0;
        while (true) {
            try {
                // Multiplying by a long keeps large second counts from overflowing int.
                Thread.sleep(intervalSeconds * 1000L);
            } catch (InterruptedException e) {
                // Interruption is the only way out of the loop.
                return;
            }
            // With intervals 3, the pull comes after the 3rd, 6th, 9th sleep and so on. A value of
            // 1 or less pulls after every sleep.
            if (++passed >= intervals) {
                passed = 0;
                sensor.pullUsageIfForeground();
            }
        }
    }
}
