/*
 * Inherits listener firing for resume and pause, and owns a second group that UiMonitor fires when
 * the set of app windows changes.
 */
package com.syrotor.lite.measurements.app.ui;

import com.syrotor.lite.threading.ThreadCpuSampler;

/**
 * The ForegroundListeners, and the listeners of the app's windows.
 */
public final class ForegroundMonitor extends ThreadCpuSampler {
    private final ThreadCpuSampler windowMonitor = new ThreadCpuSampler();

    public ThreadCpuSampler getWindowMonitor() {
        return windowMonitor;
    }
}
