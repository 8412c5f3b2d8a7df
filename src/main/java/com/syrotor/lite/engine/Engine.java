/*
 * Holds the one running SDK engine and builds it. initialize makes the logger, system services,
 * measurements and app state, then the event reporter, then the crash sensor and each provider's
 * sensor, and last publishes the engine and starts the upload of earlier queued reports. Until
 * publication getInstance is null and getController answers with an idle controller, so API calls
 * made during or before start are dropped. A second initialize only logs a warning.
 */
package com.syrotor.lite.engine;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.syrotor.lite.events.immediate.ImmediateSenderModule;
import com.syrotor.lite.events.sender.EventReporter;
import com.syrotor.lite.measurements.app.AppPackageInfo;
import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.measurements.app.crash.NativeCrashSource;
import com.syrotor.lite.measurements.app.deviceinfo.DeviceInfoCollector;
import com.syrotor.lite.measurements.app.installation.InstallationSource;
import com.syrotor.lite.measurements.app.installation.InstallationSourceProvider;
import com.syrotor.lite.measurements.app.network.NetworkConnectionMonitor;
import com.syrotor.lite.measurements.app.progress.ProgressBarMonitor;
import com.syrotor.lite.measurements.app.tasks.SdkTask;
import com.syrotor.lite.measurements.sources.DeviceMeasurements;
import com.syrotor.lite.measurements.sources.MeasurementsSource;
import com.syrotor.lite.performance.SlownessSensorFactory;
import com.syrotor.lite.report.SensorProvider;
import com.syrotor.lite.report.anr.AnrSensorProvider;
import com.syrotor.lite.report.cpu.BackgroundCpuSensorFactory;
import com.syrotor.lite.report.markers.ActivitySensorFactory;
import com.syrotor.lite.report.markers.AppLifecycleSensorFactory;
import com.syrotor.lite.report.markers.AsyncTaskSensorFactory;
import com.syrotor.lite.report.markers.MalfunctionSensorFactory;
import com.syrotor.lite.report.markers.ScrollSensorFactory;
import com.syrotor.lite.report.markers.UiSensorFactory;
import com.syrotor.lite.report.nativecrash.NativeCrashFeature;
import com.syrotor.lite.report.network.ConnectionsSensor;
import com.syrotor.lite.report.progress.ProgressSensor;
import com.syrotor.lite.report.crash.CrashSensor;
import com.syrotor.lite.system.AppSettings;
import com.syrotor.lite.system.SystemServices;
import com.syrotor.lite.system.logging.LogLevel;
import com.syrotor.lite.system.logging.Logger;
import com.syrotor.lite.system.storage.metadata.MetadataSource;
import com.syrotor.lite.threading.hashing.StringHasher;
import com.syrotor.lite.usage.NetworkUsageSensor;

import java.util.ArrayList;
import java.util.List;

/**
 * The running SDK: started once by initialize, it builds the services, installs the crash
 * handler, creates the enabled sensors and uploads what an earlier run left queued.
 */
public final class Engine {
    private static final String TAG = Engine.class.getName();
    /**
     * Built with all parts null, so its started() is false and every call on it does nothing.
     */
    private static final Controller IDLE = new Controller(null, null, null);
    /**
     * volatile, so a thread that reads it after initialize sees a fully built engine.
     */
    private static volatile Engine instance;

    private final Controller controller;
    private Engine(Controller controller) {
        this.controller = controller;
    }

    /**
     * The running engine, or null before start.
     */
    public static Engine getInstance() {
        return instance;
    }

    public static Controller getController() {
        Engine engine = instance;
        // Never returns null: callers get the idle controller before start.
        return engine == null ? IDLE : engine.controller;
    }

    public Controller getAgent() {
        return controller;
    }

    /**
     * The first start after the app was installed reports the installation.
     */
    private static void reportInstallation(SystemServices system, AppState appState, Context app) {
        // The flag is set only after the installation event is queued, so a start cut short in
        // between reports the installation again on the next start.
        if (system.getModules().getPreferences().getBoolean("INSTALLATION_REPORTED", false)) {
            return;
        }
        InstallationSource installation = new InstallationSourceProvider(app, system, appState).getInstallationSource();
        installation.setTimestamp(system.getCurrentTime());
        system.getLifecycle().enqueue(installation);
        system.getModules().getPreferences().putBoolean("INSTALLATION_REPORTED", true);
    }

    /**
     * Starts the engine. The first and eighth arguments are not used; callers pass null.
     */
    public static synchronized void initialize(Object host, AppSettings settings, String sdkVersion, String accountId,
                                               String lifecyclePhase, Context context, String outputDir, Object extension,
                                               boolean uploadOnCellular, String virtualAppName) {
        // initialize is synchronized, so of two racing calls only the first builds an engine.
        if (instance != null) {
            Log.w(TAG, "already started");
            return;
        }
        // Falls back to the given context when it has no application context; AppState later casts
        // it to Application.
        Context app = context.getApplicationContext() == null ? context : context.getApplicationContext();
        Logger logger = new Logger(outputDir);
        SystemServices system = new SystemServices(app, settings, logger, sdkVersion, uploadOnCellular);
        MeasurementsSource measurements = new DeviceMeasurements(system, app);
        AppState appState = new AppState(app, AppPackageInfo.of(app, accountId, lifecyclePhase, virtualAppName), system,
                new NativeCrashSource(system, measurements));
        system.getModules().setMetadataSource(new MetadataSource(measurements.getDisplayState()));
        system.getTransport().setDeviceInfo(new DeviceInfoCollector(system, appState,
                StringHasher.hash(String.valueOf(system.getDeviceId())), "Android " + Build.VERSION.RELEASE));
        // The reporter is built after the app state and handed back to it, because the app state
        // sends its pending script events through it; this must precede any onEvent or
        // flushPending.
        EventReporter reporter = new EventReporter(appState, system, measurements);
        appState.setReporter(reporter);

        // each sensor registers itself with the sources it listens to
        new CrashSensor(appState, system, measurements, reporter);
        // Providers are tried in this order, and only the supported and enabled ones create a
        // sensor, each logged once started.
        List<SensorProvider> providers = new ArrayList<>();
        providers.add(new ImmediateSenderModule(system));
        providers.add(new AnrSensorProvider(system, measurements, appState));
        providers.add(new SlownessSensorFactory(system, measurements, appState));
        providers.add(new ActivitySensorFactory(system, measurements, appState));
        providers.add(new AppLifecycleSensorFactory(system, measurements, appState));
        providers.add(new AsyncTaskSensorFactory(system, measurements, appState));
        providers.add(new MalfunctionSensorFactory(system, measurements));
        providers.add(new ScrollSensorFactory(system, measurements, appState));
        providers.add(new UiSensorFactory(system, measurements, appState));
        providers.add(new BackgroundCpuSensorFactory(system, measurements, appState));
        providers.add(new NativeCrashFeature(system, measurements, appState));
        for (SensorProvider provider : providers) {
            if (provider.isSupported() && provider.isEnabled()) {
                provider.createSensor();
                logger.log(TAG, LogLevel.Basic, provider.getSensorClassName() + " started");
            }
        }
        // These sensors are created on every start, with no supported or enabled check.
        ProgressBarMonitor progress = new ProgressBarMonitor(system, appState);
        new ProgressSensor(appState, system, measurements, progress);
        new NetworkUsageSensor(appState, system, measurements);
        new ConnectionsSensor(appState, system, measurements, new NetworkConnectionMonitor(system, appState));
        // Runs before publication, so the installation event is queued before any API call can
        // reach the engine.
        reportInstallation(system, appState, app);
        // Published only after all services and sensors are built.
        instance = new Engine(new Controller(appState, system, reporter));
        // The upload of reports left queued by earlier runs is handed to SdkTask under the name
        // "appright-start", with sendNow(false) as at any later send.
        SdkTask.start("appright-start", () -> system.getLifecycle().sendNow(false));
    }
}
