/*
 * UiMonitor calls onForegroundStart when the first activity starts, and snapshotUsage then
 * collectNetworkUsage, in that order, when the last activity stops.
 */
package com.syrotor.lite.measurements.app;

/**
 * Told when the app comes to the foreground, and asked, when it goes to the background, to close
 * its usage period and to collect the network usage.
 */
public interface ForegroundListener {
    void onForegroundStart();

    void snapshotUsage();

    void collectNetworkUsage();
}
