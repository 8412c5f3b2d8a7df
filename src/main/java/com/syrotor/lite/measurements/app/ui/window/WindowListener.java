/*
 * Single callback with no arguments that signals a window change, carrying no detail of what
 * changed.
 */
package com.syrotor.lite.measurements.app.ui.window;

/**
 * Told when the app's windows change, such as a dialog shown or dismissed.
 */
public interface WindowListener {
    void onWindowsChanged();
}
