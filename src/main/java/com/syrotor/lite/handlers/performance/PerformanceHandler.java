/*
 * All behavior comes from ResponseHandler; this constructor only passes the system services on.
 */
package com.syrotor.lite.handlers.performance;

import com.syrotor.lite.system.ResponseHandler;
import com.syrotor.lite.system.SystemServices;

/**
 * Applies the collector's "performance" settings, such as the slowness threshold.
 */
public final class PerformanceHandler extends ResponseHandler {
    public PerformanceHandler(SystemServices system) {
        super(system);
    }
}
