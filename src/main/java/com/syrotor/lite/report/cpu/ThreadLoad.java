/*
 * Holds one of two record kinds. The package-private constructor builds a per-tick process load
 * with main-thread stacks. The public constructor builds a per-thread jiffy summary. Fields of the
 * other kind keep their default values.
 */
package com.syrotor.lite.report.cpu;

import java.util.Map;

public final class ThreadLoad {
    double cpuLoad;
    public double averageJiffies;
    public String threadName;
    Map stackTrace;
    public double totalJiffies;
    public int sampleCount;

    public ThreadLoad(final String threadName, final double averageJiffies, final double totalJiffies, final int sampleCount) {
        this.threadName = threadName;
        this.averageJiffies = averageJiffies;
        this.totalJiffies = totalJiffies;
        this.sampleCount = sampleCount;
    }

    ThreadLoad(final double cpuLoad, final Map stackTrace) {
        this.cpuLoad = cpuLoad;
        this.stackTrace = stackTrace;
    }
}
