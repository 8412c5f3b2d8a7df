/*
 * Declares the callbacks that UiMonitor sends through its ActivityMonitor. The lifecycle methods
 * get the activity's class name, while onActivityCreated and onActivityChanged get the Activity
 * itself. Only the five abstract methods must be implemented.
 */
package com.syrotor.lite.measurements.app.activity;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Told of the app's activities: their lifecycle by class name, and the input and view changes of
 * the current one. A listener need not take the calls that it has no use for.
 */
public interface ActivityListener {
    void onActivityStarted(String name);

    void onActivityResumed(String name);

    void onActivityStopped(String name);

    /**
     * UiMonitor passes every key event here, both down and up, before the activity handles it.
     */
    void onKeyEvent(KeyEvent event);

    void onTouchEvent(MotionEvent event);

    default void onActivityCreated(Activity activity) {
    }

    default void onActivityPaused(String name) {
    }

    /** The resumed activity is now this one. */
    default void onActivityChanged(Activity activity) {
    }

    /** The current activity's views were laid out anew. */
    default void onViewsChanged() {
    }
}
