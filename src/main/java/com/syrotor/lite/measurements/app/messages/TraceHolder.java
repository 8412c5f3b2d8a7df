/*
 * Stores the trace given to setTrace and passes it to each observer's onRecordReady;
 * ResultHolderLocal supplies one instance per thread.
 */
package com.syrotor.lite.measurements.app.messages;

import com.syrotor.lite.threading.EventConsumer;

/**
 * Hands each message observer a finished trace.
 */
final class TraceHolder implements EventConsumer {
    private MessageTrace trace;

    void setTrace(MessageTrace trace) {
        this.trace = trace;
    }

    @Override
    public void consume(Object observer) {
        ((MessageObserver) observer).onRecordReady(trace);
    }
}
