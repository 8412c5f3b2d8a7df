/*
 * Writes an "Activity Navigation" marker when a scroll gesture comes after a quiet period longer
 * than three seconds. All four scroll callbacks apply the same rule: log if the wall-clock gap
 * since lastNavigationTime exceeds 3000 ms, then store the current time. The time is stored after
 * every gesture, even those that log nothing, so a steady stream of close scrolls yields a single
 * marker.
 */
package com.syrotor.lite.report.markers;

import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.measurements.app.ui.input.GestureListener;
import com.syrotor.lite.system.SystemServices;

public class ScrollSensor extends BaseSensor {
    /**
     * Starts at 0, so the first gesture after construction always logs.
     */
    long lastNavigationTime;

    public ScrollSensor(SystemServices systemServices, AppState appState) {
        super(systemServices);
        // Gestures less than 3 seconds apart count as one navigation
        appState.getUiMonitor().getInput().getGestureEvents().register(new GestureListener() {
            @Override
            public final void onScrollFling() {
                long currentTimeMillis = System.currentTimeMillis();
                // The check is strict, so a gap of exactly 3000 ms does not log. For example,
                // gestures at 10 s, 12 s, 14 s and 18 s log at 10 s and at 18 s only.
                if (currentTimeMillis - ScrollSensor.this.lastNavigationTime > 3000L) {
                    ScrollSensor.this.logEvent("Activity Navigation");
                }
                ScrollSensor.this.lastNavigationTime = currentTimeMillis;
            }

            @Override
            public final void onScrollEnd() {
                long currentTimeMillis = System.currentTimeMillis();
                if (currentTimeMillis - ScrollSensor.this.lastNavigationTime > 3000L) {
                    ScrollSensor.this.logEvent("Activity Navigation");
                }
                ScrollSensor.this.lastNavigationTime = currentTimeMillis;
            }

            @Override
            public final void onScrollStop() {
                long currentTimeMillis = System.currentTimeMillis();
                if (currentTimeMillis - ScrollSensor.this.lastNavigationTime > 3000L) {
                    ScrollSensor.this.logEvent("Activity Navigation");
                }
                ScrollSensor.this.lastNavigationTime = currentTimeMillis;
            }

            @Override
            public final void onScrollStart() {
                long currentTimeMillis = System.currentTimeMillis();
                if (currentTimeMillis - ScrollSensor.this.lastNavigationTime > 3000L) {
                    ScrollSensor.this.logEvent("Activity Navigation");
                }
                ScrollSensor.this.lastNavigationTime = currentTimeMillis;
            }
        });
    }
}
