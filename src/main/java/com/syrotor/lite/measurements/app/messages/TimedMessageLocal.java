/*
 * Creates one TimedMessageHolder per thread on first use, so the pair set by one thread is never
 * overwritten by another.
 */
package com.syrotor.lite.measurements.app.messages;

/**
 * One TimedMessageHolder per thread, reused for each event that thread fires.
 */
final class TimedMessageLocal extends ThreadLocal<TimedMessageHolder> {
    TimedMessageLocal(MessageQueueMonitor monitor) {
    }

    @Override
    protected TimedMessageHolder initialValue() {
        return new TimedMessageHolder();
    }
}
