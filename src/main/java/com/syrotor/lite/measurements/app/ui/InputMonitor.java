/*
 * Two separate listener groups: gestureEvents gets the scroll and fling calls from UiMonitor's
 * gesture tracking, and keyEvents gets the code of each released key.
 */
package com.syrotor.lite.measurements.app.ui;

import com.syrotor.lite.threading.ThreadCpuSampler;

/**
 * The listeners of the user's gestures and keys.
 */
public final class InputMonitor {
    private final ThreadCpuSampler gestureEvents = new ThreadCpuSampler();
    private final ThreadCpuSampler keyEvents = new ThreadCpuSampler();

    public ThreadCpuSampler getGestureEvents() {
        return gestureEvents;
    }

    public ThreadCpuSampler getKeyEvents() {
        return keyEvents;
    }
}
