package com.syrotor.lite.threading;

public final class ThreadSnapshot {
    public long threadId;
    public StackTraceElement[] stackTrace;
    public Thread.State state;

    public ThreadSnapshot(long threadId, StackTraceElement[] stackTraces, Thread.State state) {
        this.threadId = threadId;
        // Keeps the given array reference, so later changes to that array show here.
        this.stackTrace = stackTraces;
        this.state = state;
    }
}
