/*
 * Writes markers for button presses, alert button presses and the hardware Back, Menu and Search
 * keys. It subscribes to the UI monitor's button and key registries. Each marker text includes the
 * values passed to the callback.
 */
package com.syrotor.lite.report.markers;

import android.view.KeyEvent;

import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.measurements.app.ui.button.ButtonListener;
import com.syrotor.lite.measurements.app.ui.input.KeyListener;
import com.syrotor.lite.system.SystemServices;

public class UiSensor extends BaseSensor implements ButtonListener, KeyListener {
    @Override
    public final void onKeyPressed(int keyCode) {
        // All keys but Back, Menu and Search are ignored.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                logEvent("Back pressed");
                return;
            case KeyEvent.KEYCODE_MENU:
                logEvent("Menu pressed");
                return;
            case KeyEvent.KEYCODE_SEARCH:
                logEvent("Search pressed");
                return;
            default:
                return;
        }
    }

    @Override
    public final void onAlertButtonPressed(String text) {
        // The button text is appended as given, so a null text appears as "null".
        logEvent("Alert button pressed: " + text);
    }

    @Override
    public final void onButtonPressed(String type, String name, int id) {
        // Type, name and id are joined by string concatenation, so a null name appears as "null".
        logEvent("Button Pressed. type: " + type + "; name: " + name + "; id: " + id);
    }

    public UiSensor(SystemServices systemServices, AppState appState) {
        super(systemServices);
        // Either registry may be null. subscribe then skips it, and those events produce no
        // markers.
        subscribe(appState.getUiMonitor().getButtonEvents());
        subscribe(appState.getUiMonitor().getInput().getKeyEvents());
    }
}
