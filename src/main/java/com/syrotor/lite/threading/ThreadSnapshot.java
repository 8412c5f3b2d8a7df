/*
 * Holds one captured moment of a thread: time, stack frames and state, as mutable public fields.
 */
package com.syrotor.lite.threading;

public final class ThreadSnapshot {
    public long time;
    public StackTraceElement[] stackTrace;
    public Thread.State state;

    public ThreadSnapshot(long time, StackTraceElement[] stackTrace, Thread.State state) {
        this.time = time;
        this.stackTrace = stackTrace;
        this.state = state;
    }
}
