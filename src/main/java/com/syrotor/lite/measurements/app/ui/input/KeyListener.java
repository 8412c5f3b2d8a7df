/*
 * Single callback that carries the key code of each released key.
 */
package com.syrotor.lite.measurements.app.ui.input;

/**
 * Told of each key the user releases in an activity, by key code.
 */
public interface KeyListener {
    void onKeyPressed(int keyCode);
}
