/*
 * Runs on the sampling executor on each measuring tick. It replaces the sensor's per-thread list
 * with jiffy differences against the previous readings, trims the list to threadsListMaxSize and
 * makes the result the next baseline. Any exception leaves the fields as they were at that point.
 */
package com.syrotor.lite.report.cpu;

import com.syrotor.lite.threading.ThreadCpuSampler;

final class CpuThreadsUpdateTask implements Runnable {
    private BackgroundCpuSensor sensor;

    @Override
    public final void run() {
        try {
            this.sensor.threadsSamples = ThreadCpuSampler.getThreadsSamples(this.sensor.appState);
            // With no baseline yet, the raw readings are kept and simply become the baseline.
            if (this.sensor.previousThreadSamples.size() > 0) {
                this.sensor.threadsSamples = ThreadCpuSampler.getThreadsCPUJiffies(this.sensor.threadsSamples, this.sensor.previousThreadSamples);
                // Trims only above the cap. For example, with a cap of 20, a list of 35 threads is
                // cut back by dropping threads with low jiffies.
                if (this.sensor.threadsSamples.size() > this.sensor.threadsListMaxSize) {
                    this.sensor.threadsSamples = ThreadCpuSampler.removeThreadsWithLowJiffies(this.sensor.system, this.sensor.threadsSamples, this.sensor.threadsListMaxSize);
                }
            }
            // The list is stored after trimming, so the next diff uses the trimmed list as its
            // baseline.
            this.sensor.previousThreadSamples = this.sensor.threadsSamples;
        } catch (Exception ex) {
        }
    }

    CpuThreadsUpdateTask(BackgroundCpuSensor backgroundCpuSensor) {
        this.sensor = backgroundCpuSensor;
    }
}
