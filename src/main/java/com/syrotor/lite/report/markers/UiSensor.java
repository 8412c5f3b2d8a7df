package com.syrotor.lite.report.markers;

import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.measurements.app.ui.button.ButtonListener;
import com.syrotor.lite.measurements.app.ui.input.KeyListener;
import com.syrotor.lite.system.SystemServices;

public class UiSensor extends BaseSensor implements ButtonListener, KeyListener {
    @Override
    public final void onKeyPressed(int i) {
        // 4, 82 and 84 are the Android KeyEvent codes for Back, Menu and Search. All other keys
        // are ignored.
        switch (i) {
            case 4:
                logEvent("Back pressed");
                return;
            case 82:
                logEvent("Menu pressed");
                return;
            case 84:
                logEvent("Search pressed");
                return;
            default:
                return;
        }
    }

    @Override
    public final void onAlertButtonPressed(String str) {
        logEvent("Alert button pressed: " + str);
    }

    @Override
    public final void onButtonPressed(String str, String str2, int i) {
        // Example: type "Button", name "ok" and id 7 give "Button Pressed. type: Button; name: ok;
        // id: 7".
        logEvent("Button Pressed. type: " + str + "; name: " + str2 + "; id: " + i);
    }

    public UiSensor(SystemServices systemServices, AppState appState) {
        super(systemServices);
        // The two subscriptions are independent, so a missing registry drops only that kind of
        // event.
        subscribe(appState.getUiMonitor().getButtonEvents());
        subscribe(appState.getUiMonitor().getInput().getKeyEvents());
    }
}
