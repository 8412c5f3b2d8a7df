/*
 * Implements MeasurementsSource for the engine on a device. Most flags read a boolean setting from
 * SystemServices each time they are asked, so a settings change shows on the next call. The others
 * check Build constants or a system service. One LocationSource and one DeviceMetadataCollector
 * are created in the constructor and serve every location and metadata request afterwards.
 */
package com.syrotor.lite.measurements.sources;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import java.util.Arrays;

import com.syrotor.lite.measurements.device.DeviceMetadataCollector;
import com.syrotor.lite.measurements.device.DeviceMetadataProvider;
import com.syrotor.lite.measurements.location.LocationProvider;
import com.syrotor.lite.measurements.location.LocationSource;
import com.syrotor.lite.system.SystemServices;

/**
 * The engine's device measurements.
 */
public final class DeviceMeasurements implements MeasurementsSource {
    private final SystemServices system;
    private final Context context;
    private final LocationSource location;
    private final DeviceMetadataCollector device;

    public DeviceMeasurements(SystemServices system, Context context) {
        this.system = system;
        this.context = context;
        // Both helpers are built once here and shared for the lifetime of this object.
        this.location = new LocationSource(system, context);
        this.device = new DeviceMetadataCollector(context, system);
    }

    @Override
    public DeviceMetadataProvider getDisplayState() {
        // The same collector serves as display state and as metadata writer, so both roles share
        // its state.
        return device;
    }

    @Override
    public DeviceMetadataProvider getMetadataWriter() {
        return device;
    }

    @Override
    public boolean isDisabled() {
        // Read from settings on every call, never cached.
        return system.getSettings().getBoolean("disabled");
    }

    @Override
    public boolean isPaused() {
        return system.getSettings().getBoolean("paused");
    }

    @Override
    public boolean isRestricted() {
        // A null ActivityManager is treated as not restricted.
        ActivityManager activities = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return activities != null && activities.isBackgroundRestricted();
    }

    @Override
    public boolean isOptedOut() {
        return system.getSettings().getBoolean("opted_out");
    }

    @Override
    public boolean isEmulator() {
        // Any one of three Build checks is enough to count as an emulator. A device that passes
        // none of them is treated as real hardware.
        return Build.FINGERPRINT.startsWith("generic") || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu");
    }

    @Override
    public boolean isRooted() {
        // Delegates to the collector's own root check.
        return device.isRooted();
    }

    @Override
    public boolean isUnsupportedAbi() {
        // Walks the device's supported ABIs, and a single match in the list returns false. An
        // empty ABI array falls through and counts as unsupported.
        for (String abi : Build.SUPPORTED_ABIS) {
            if (Arrays.asList("armeabi-v7a", "arm64-v8a", "x86", "x86_64").contains(abi)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isNativeCrashDisabled() {
        // Inverted, so native crash reporting counts as disabled unless native_crash_sensor reads
        // true.
        return !system.getSettings().getBoolean("native_crash_sensor");
    }

    /**
     * Touches are seen through the activity windows, which the app's Application lets the SDK
     * follow.
     */
    @Override
    public boolean isScrollTrackingSupported() {
        // An Activity or any other context that is not the Application turns scroll tracking off.
        return context instanceof Application;
    }

    /**
     * True until the message monitor finds that interception does not work.
     */
    @Override
    public boolean isTracingEnabled() {
        // Inverted, so tracing stays on for as long as interception_is_disabled reads false.
        return !system.getSettings().getBoolean("interception_is_disabled");
    }

    @Override
    public boolean isProfilingEnabled() {
        // Stack sampling is on only while activate_stacktrace_polling reads true.
        return system.getSettings().getBoolean("activate_stacktrace_polling");
    }

    @Override
    public LocationProvider getLocationProvider() {
        return location;
    }
}
