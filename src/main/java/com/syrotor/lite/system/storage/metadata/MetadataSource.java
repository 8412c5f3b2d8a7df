/*
 * Caches one map of device metadata and reads a new one from the provider when the cache is
 * missing or was taken before the time asked for.
 */
package com.syrotor.lite.system.storage.metadata;

import com.syrotor.lite.measurements.device.DeviceMetadata;
import com.syrotor.lite.measurements.device.DeviceMetadataProvider;

import java.util.HashMap;

/**
 * The device's metadata for crash reports: the snapshot last taken, or a new one when that one is
 * older than asked for.
 */
public final class MetadataSource {
    private final DeviceMetadataProvider device;
    private HashMap snapshot;
    private long time;

    public MetadataSource(DeviceMetadataProvider device) {
        this.device = device;
    }

    /**
     * A snapshot taken at or after since, or null when the device gives none; a count of 0 asks
     * for none.
     */
    public synchronized HashMap getMetadata(int count, long since) {
        if (count == 0) {
            return null;
        }
        // A null snapshot also forces a read, so a provider that returns null is asked again on
        // every call.
        if (snapshot == null || time < since) {
            DeviceMetadata metadata = device.getMetadata();
            snapshot = metadata == null ? null : metadata.toMap();
            // The read time is stored even when the read gave null.
            time = System.currentTimeMillis();
        }
        // A shallow copy goes out, so callers can add or remove entries without changing the
        // cached map.
        return snapshot == null ? null : new HashMap(snapshot);
    }
}
