/*
 * Takes one reading of the bytes received and sent, preferring the app's own uid counters and
 * falling back to device-wide totals. Each reading is a running total since boot, returned as a
 * TrafficSnapshot or as null.
 */
package com.syrotor.lite.measurements.app.usage;

import android.net.TrafficStats;
import android.os.Process;

/**
 * Reads the app's network byte counters, which Android keeps per uid since boot; on a device that
 * does not count per uid, the device's own counters.
 */
public final class TrafficMonitor {

    /**
     * Null when the device counts no traffic at all.
     */
    public TrafficSnapshot getSnapshot() {
        long rx = TrafficStats.getUidRxBytes(Process.myUid());
        long tx = TrafficStats.getUidTxBytes(Process.myUid());
        // If either uid counter is unsupported, both fall back, so rx and tx always come from the
        // same scope.
        if (rx == TrafficStats.UNSUPPORTED || tx == TrafficStats.UNSUPPORTED) {
            rx = TrafficStats.getTotalRxBytes();
            tx = TrafficStats.getTotalTxBytes();
        }
        // When the device-wide totals are unsupported too, null is returned instead of a snapshot
        // that holds the unsupported marker.
        return rx == TrafficStats.UNSUPPORTED || tx == TrafficStats.UNSUPPORTED ? null : new TrafficSnapshot(rx, tx);
    }
}
