/*
 * Keeps the last stack handed to record and the wall-clock time of that call, and gives the stack
 * back only when that time is not before since.
 */
package com.syrotor.lite.system.storage.stacks;

/**
 * The main thread's stack last sampled during a slow message, with its time.
 */
public final class StackRecorder {
    private StackTraceElement[] stack;
    private long time;

    public synchronized void record(StackTraceElement[] stack) {
        this.stack = stack;
        this.time = System.currentTimeMillis();
    }

    /**
     * The recorded stack if it was taken at or after since, else null; a count of 0 asks for none.
     */
    public synchronized StackTraceElement[] getStackTrace(int count, Long since) {
        // The held array itself is returned, not a copy. since is unboxed only once a stack is
        // held, and a null since then throws.
        return count == 0 || stack == null || time < since ? null : stack;
    }
}
