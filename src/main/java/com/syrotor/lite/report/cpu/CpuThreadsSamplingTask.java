/*
 * Runs on the sensor's threads executor when a background run starts. It writes the baseline
 * process CPU, total CPU and per-thread samples straight into the sensor, so later ticks and
 * updates have readings to diff against. Nothing is caught here.
 */
package com.syrotor.lite.report.cpu;

import com.syrotor.lite.threading.ThreadCpuSampler;

final class CpuThreadsSamplingTask implements Runnable {
    private BackgroundCpuSensor sensor;

    @Override
    public final void run() {
        this.sensor.previousProcessCpu = this.sensor.appState.getCpuMonitor().getProcessCpuTime();
        this.sensor.previousTotalCpu = this.sensor.appState.getCpuMonitor().getTotalCpuTime();
        this.sensor.previousThreadSamples = ThreadCpuSampler.getThreadsSamples(this.sensor.appState);
    }

    CpuThreadsSamplingTask(BackgroundCpuSensor backgroundCpuSensor) {
        this.sensor = backgroundCpuSensor;
    }
}
