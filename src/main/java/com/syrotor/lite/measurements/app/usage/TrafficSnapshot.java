/*
 * Immutable holder for a received and a sent byte count, stored exactly as passed in, with no
 * checks on the values.
 */
package com.syrotor.lite.measurements.app.usage;

/**
 * Bytes received and sent, as counted at one moment or between two.
 */
public final class TrafficSnapshot {
    private final long rxBytes;
    private final long txBytes;

    public TrafficSnapshot(long rxBytes, long txBytes) {
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
    }

    public long getRxBytes() {
        return rxBytes;
    }

    public long getTxBytes() {
        return txBytes;
    }
}
