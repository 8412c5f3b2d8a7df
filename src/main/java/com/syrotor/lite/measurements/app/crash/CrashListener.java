/*
 * Contract for receiving an uncaught exception together with the thread it occurred on.
 */
package com.syrotor.lite.measurements.app.crash;

import com.syrotor.lite.threading.EventRegistry;

public interface CrashListener extends EventRegistry {
    void onUncaughtException(Throwable error, Thread thread);
}
