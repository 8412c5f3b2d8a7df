/*
 * Single interface through which sensors and reports ask about device capabilities, SDK state
 * flags, location and device metadata, without depending on how each value is measured.
 */
package com.syrotor.lite.measurements.sources;

import com.syrotor.lite.measurements.device.DeviceMetadataProvider;
import com.syrotor.lite.measurements.location.LocationProvider;

/**
 * What the engine measures of the device, for sensors and reports.
 */
public interface MeasurementsSource {
    /**
     * Location access for reports, whose fixes can be null.
     */
    LocationProvider getLocationProvider();

    /** Main-thread messages are traced. */
    boolean isTracingEnabled();

    /** The main thread's stack is sampled during messages. */
    boolean isProfilingEnabled();

    /** The screen's state, such as its orientation. */
    DeviceMetadataProvider getDisplayState();

    /** The user's scrolling can be followed. */
    boolean isScrollTrackingSupported();

    /** Writes the device's crash metadata into a native crash folder. */
    DeviceMetadataProvider getMetadataWriter();

    /** The SDK is switched off. */
    boolean isDisabled();

    /** The SDK is paused. */
    boolean isPaused();

    /** The system restricts the app's background work. */
    boolean isRestricted();

    /** The user opted out of monitoring. */
    boolean isOptedOut();

    /**
     * True when the device looks like an emulator.
     */
    boolean isEmulator();

    /** An su binary is on the device. */
    boolean isRooted();

    /** The device runs none of the ABIs that native crash reporting is built for. */
    boolean isUnsupportedAbi();

    /**
     * True when native crash reporting is not to run.
     */
    boolean isNativeCrashDisabled();
}
