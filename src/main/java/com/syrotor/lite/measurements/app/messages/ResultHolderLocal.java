/*
 * Creates one TraceHolder per thread on first use, so two threads handing out traces never share a
 * holder.
 */
package com.syrotor.lite.measurements.app.messages;

/**
 * One TraceHolder per thread, reused for each event that thread fires.
 */
final class ResultHolderLocal extends ThreadLocal<TraceHolder> {
    ResultHolderLocal(MessageQueueMonitor monitor) {
    }

    @Override
    protected TraceHolder initialValue() {
        return new TraceHolder();
    }
}
