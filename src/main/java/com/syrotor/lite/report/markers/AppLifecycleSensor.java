/*
 * Writes markers for the app starting and for each move between the foreground and the background.
 * The constructor logs the start, and then a foreground marker if UiConfig.inForeground is already
 * set. It subscribes only after that, so later transitions come through the callbacks.
 */
package com.syrotor.lite.report.markers;

import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.measurements.app.ui.LifecycleListener;
import com.syrotor.lite.measurements.app.ui.UiConfig;
import com.syrotor.lite.system.SystemServices;

public class AppLifecycleSensor extends BaseSensor implements LifecycleListener {
    @Override
    public final void onBackground() {
        logEvent("App moved to background");
    }

    @Override
    public final void onForeground() {
        logEvent("App moved to foreground");
    }

    public AppLifecycleSensor(SystemServices system, AppState appState) {
        super(system);
        logEvent("App started");
        // Without this, an app already in the foreground would get no foreground marker until its
        // next transition.
        if (UiConfig.inForeground) {
            logEvent("App moved to foreground");
        }
        subscribe(appState.getUiMonitor());
    }
}
