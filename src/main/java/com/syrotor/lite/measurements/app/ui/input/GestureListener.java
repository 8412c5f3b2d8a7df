/*
 * Four callbacks that together trace one scroll gesture, from its start to a fling, a normal end
 * or a cancellation.
 */
package com.syrotor.lite.measurements.app.ui.input;

/**
 * Told of scrolling in an activity: when it starts, when it is flung, when the finger is lifted
 * after it and when it is cancelled.
 */
public interface GestureListener {
    void onScrollStart();

    void onScrollFling();

    void onScrollEnd();

    void onScrollStop();
}
