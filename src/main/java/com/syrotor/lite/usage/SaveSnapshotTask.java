/*
 * Writes a traffic snapshot's received and sent byte counts and the current time to preferences,
 * and sets the same time on the sensor. The next pull then measures from this point.
 */
package com.syrotor.lite.usage;

import com.syrotor.lite.measurements.app.usage.TrafficSnapshot;
import com.syrotor.lite.system.Preferences;

/**
 * Keeps the counters just read, and their time, as the next pull's baseline.
 */
final class SaveSnapshotTask implements Runnable {
    private final NetworkUsageSensor sensor;
    private final TrafficSnapshot snapshot;

    SaveSnapshotTask(NetworkUsageSensor sensor, TrafficSnapshot snapshot) {
        this.sensor = sensor;
        this.snapshot = snapshot;
    }

    @Override
    public void run() {
        Preferences preferences = sensor.system.getModules().getPreferences();
        long now = sensor.system.getCurrentTime();
        preferences.putLong("LAST_NETWORK_RX", snapshot.getRxBytes());
        preferences.putLong("LAST_NETWORK_TX", snapshot.getTxBytes());
        // One now value goes to both preferences and the sensor field, so the stored time and the
        // in-memory time agree.
        preferences.putLong("LAST_NETWORK_DATA_TIME", now);
        sensor.lastDataTime = now;
    }
}
