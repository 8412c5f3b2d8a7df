package com.syrotor.lite.measurements.app.ui;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.syrotor.lite.threading.ThreadCpuSampler;

/**
 * Follows the app's activities through the Application's lifecycle callbacks: the app is in the
 * foreground while one of its activities is started.
 */
public class UiMonitor extends ThreadCpuSampler implements Application.ActivityLifecycleCallbacks {
    private int started;

    public synchronized boolean isInForeground() {
        return started > 0;
    }

    @Override
    public synchronized void onActivityStarted(Activity activity) {
        started++;
    }

    @Override
    public synchronized void onActivityStopped(Activity activity) {
        started = Math.max(0, started - 1);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
