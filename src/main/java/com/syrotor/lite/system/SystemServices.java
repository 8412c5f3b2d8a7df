/*
 * Builds and owns the engine's shared services and hands them out through getters. The
 * constructor's order matters: modules exist before the transport and the report lifecycle, and
 * the lifecycle, created last, makes its report directory under the app's files directory. The
 * transport and the lifecycle both receive this object while it is still being built and keep it
 * for later calls. The time helpers use the wall clock, which can be changed on the device.
 */
package com.syrotor.lite.system;

import android.content.Context;
import android.provider.Settings;

import com.syrotor.lite.system.logging.LogLevel;
import com.syrotor.lite.system.logging.Logger;
import com.syrotor.lite.threading.LocalSocketLock;
import com.syrotor.lite.threading.ProcessLock;

import java.io.File;

/**
 * The engine's services that sensors and reports reach: context, settings, logging, the report
 * lifecycle, the transport and the stores.
 */
public class SystemServices {
    private final Context context;
    private final AppSettings settings;
    private final Logger logger;
    private final String sdkVersion;
    private final Modules modules;
    private final ReportLifecycle lifecycle;
    private final Transport transport;
    private final Scheduler scheduler = new Scheduler();
    /**
     * Field initializers run before the constructor body, so the loader gets this object before
     * context is set; it only stores the reference and reads the context when loadLibrary runs.
     */
    private final NativeLibraryLoader nativeLibraryLoader = new NativeLibraryLoader(this);
    /**
     * Taken when this object is built, which counts as the engine's start.
     */
    private final long engineStartTime = System.currentTimeMillis();

    public SystemServices(Context context, AppSettings settings, Logger logger, String sdkVersion, boolean uploadOnCellular) {
        this.context = context;
        this.settings = settings;
        this.logger = logger;
        this.sdkVersion = sdkVersion;
        this.modules = new Modules(context);
        this.transport = new Transport(this, uploadOnCellular);
        this.lifecycle = new ReportLifecycle(this, new File(context.getFilesDir(), "appright_reports"));
    }

    public Context getContext() {
        return context;
    }

    public AppSettings getSettings() {
        return settings;
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * The SDK's version, written into every report as sdkVersion.
     */
    public String getSdkVersion() {
        return sdkVersion;
    }

    public Modules getModules() {
        return modules;
    }

    public ReportLifecycle getLifecycle() {
        return lifecycle;
    }

    public Transport getTransport() {
        return transport;
    }

    public NativeLibraryLoader getNativeLibraryLoader() {
        return nativeLibraryLoader;
    }

    /**
     * The device's id, ANDROID_ID.
     */
    public String getDeviceId() {
        // Read from the system on each call; nothing is cached.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    /**
     * Now, in wall-clock milliseconds.
     */
    public long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * When the engine started, in wall-clock milliseconds.
     */
    public long getEngineStartTime() {
        return engineStartTime;
    }

    /**
     * A lock that all processes of the app compete for under the same name and suffix.
     */
    public ProcessLock openProcessLock(String name, String suffix) {
        // Each call returns a new lock object.
        return new LocalSocketLock(name, suffix, logger);
    }

    /**
     * Logs a fact that a part of the engine found about the device, such as whether message
     * interception works.
     */
    public void logProperty(String key, String value) {
        // Logged at Basic level under this class's name, as "key: value".
        logger.log(SystemServices.class.getName(), LogLevel.Basic, key + ": " + value);
    }
}
