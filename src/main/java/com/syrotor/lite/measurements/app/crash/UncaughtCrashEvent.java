/*
 * Delivers an uncaught exception from CrashHandler to a CrashEventListener as the thread id and
 * the throwable. The thread must not be null here, or consume throws.
 */
package com.syrotor.lite.measurements.app.crash;

import com.syrotor.lite.threading.EventConsumer;

final class UncaughtCrashEvent implements EventConsumer {

    private Thread thread;
    private Throwable error;

    UncaughtCrashEvent(CrashHandler handler, Thread thread, Throwable error) {
        this.thread = thread;
        this.error = error;
    }

    // overrides EventConsumer
    @Override
    public final void consume(Object obj) {
        ((CrashEventListener) obj).onCrash(thread.getId(), error);
    }
}
