/*
 * Contract through which callers read device metadata and orientation, and have crash metadata
 * written into a native crash folder.
 */
package com.syrotor.lite.measurements.device;

import java.io.File;

/**
 * The device's state for crash reports, and the screen's orientation.
 */
public interface DeviceMetadataProvider {
    DeviceMetadata getMetadata();

    Orientation getOrientation();

    /**
     * Appends the crash metadata that a native crash report reads back to the folder's
     * crash_metadata file.
     */
    void writeCrashMetadata(File folder);
}
