/*
 * All behavior comes from ResponseHandler; this constructor only passes the system services on.
 */
package com.syrotor.lite.handlers.usage;

import com.syrotor.lite.system.ResponseHandler;
import com.syrotor.lite.system.SystemServices;

/**
 * Applies the collector's "usage" settings, such as the minimum network bandwidth to report.
 */
public final class UsageHandler extends ResponseHandler {
    public UsageHandler(SystemServices system) {
        super(system);
    }
}
