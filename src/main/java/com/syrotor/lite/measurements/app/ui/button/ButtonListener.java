/*
 * Callbacks that split button clicks into two paths: buttons in the app's views, identified by
 * type, id name and numeric id, and alert dialog buttons, identified only by their label text.
 */
package com.syrotor.lite.measurements.app.ui.button;

/**
 * Told of clicks on buttons: those of the app's views by type, id name and id, those of alert
 * dialogs by their text.
 */
public interface ButtonListener {
    void onButtonPressed(String type, String name, int id);

    void onAlertButtonPressed(String text);
}
