/*
 * Installs itself as the default uncaught-exception handler, wrapped together with the previous
 * handler, and turns each uncaught exception into an UncaughtCrashEvent.
 */
package com.syrotor.lite.measurements.app.crash;

import com.syrotor.lite.system.SystemServices;
import com.syrotor.lite.threading.ThreadCpuSampler;

public final class CrashHandler extends ThreadCpuSampler implements CrashListener {

    private final SystemServices system;

    public CrashHandler(SystemServices system) {
        this.system = system;
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        // prev may be null when no default handler was set before.
        Thread.setDefaultUncaughtExceptionHandler(new ChainedExceptionHandler(this, prev));
    }

    @Override
    public final void onUncaughtException(Throwable error, Thread thread) {
        // Errors thrown while firing are swallowed, so handling a crash never raises a second one.
        try {
            fire(new UncaughtCrashEvent(this, thread, error));
        } catch (Throwable ignore) {
        }
    }
}
