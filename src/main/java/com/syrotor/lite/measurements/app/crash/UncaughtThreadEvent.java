/*
 * Delivers an uncaught exception to a CrashEventListener as the thread id and the throwable. A
 * null thread is reported as id -1 instead of throwing.
 */
package com.syrotor.lite.measurements.app.crash;

import com.syrotor.lite.threading.EventConsumer;

final class UncaughtThreadEvent implements EventConsumer {

    private Thread thread;
    private Throwable error;

    UncaughtThreadEvent(ChainedExceptionHandler threadHandler, Thread thread, Throwable error) {
        this.thread = thread;
        this.error = error;
    }

    // overrides EventConsumer
    @Override
    public final void consume(Object obj) {
        ((CrashEventListener) obj).onCrash(thread == null ? -1 : thread.getId(), error);
    }
}
