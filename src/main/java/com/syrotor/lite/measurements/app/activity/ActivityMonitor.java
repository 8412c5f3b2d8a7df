/*
 * Keeps the resumed activity in a volatile field, so other threads see the latest value; UiMonitor
 * sets it on resume and clears it on destroy.
 */
package com.syrotor.lite.measurements.app.activity;

import android.app.Activity;

import com.syrotor.lite.threading.ThreadCpuSampler;

/**
 * The ActivityListeners, and the activity that is resumed now.
 */
public final class ActivityMonitor extends ThreadCpuSampler {
    private volatile Activity currentActivity;

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }
}
