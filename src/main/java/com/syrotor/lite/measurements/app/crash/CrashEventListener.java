/*
 * A single callback through which a crash is reported to a listener.
 */
package com.syrotor.lite.measurements.app.crash;

/**
 * Told of a crash: the crashing thread's id (-1 when unknown) and the error.
 */
public interface CrashEventListener {
    void onCrash(long threadId, Throwable error);
}
