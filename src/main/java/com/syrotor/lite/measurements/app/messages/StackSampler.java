/*
 * Runs an endless loop that wakes every SAMPLE_INTERVAL milliseconds and samples only when stack
 * polling is on, a record is current and the main thread is known. Each sample stores the stack
 * and thread state on the monitor and passes the stack to the stack recorder. Interrupting the
 * thread ends the loop.
 */
package com.syrotor.lite.measurements.app.messages;

import java.util.Arrays;

/**
 * While stack polling is on and a main-thread message is being traced, samples the main thread's
 * stack every SAMPLE_INTERVAL milliseconds. A message whose last two samples are the same is
 * marked as stuck.
 */
final class StackSampler implements Runnable {
    static final int SAMPLE_INTERVAL = 50;
    private final MessageQueueMonitor monitor;

    StackSampler(MessageQueueMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void run() {
        while (true) {
            try {
                Thread.sleep(SAMPLE_INTERVAL);
            } catch (InterruptedException e) {
                return;
            }
            if (!monitor.pollStacks || monitor.currentRecord == null || monitor.mainThread == null) {
                continue;
            }
            StackTraceElement[] stack = monitor.mainThread.getStackTrace();
            StackTraceElement[] previous = monitor.sampledStack;
            MessageQueueMonitor.addSample(monitor, stack, monitor.mainThread.getState());
            // Compares this stack with the one taken one interval earlier. WorkerLoop clears
            // sampledStack when a message starts, so the first sample of a message compares
            // against null and never sets the flag.
            monitor.sampleFlag = Arrays.equals(stack, previous);
            monitor.sampledStack = stack;
            monitor.system.getModules().getStackRecorder().record(stack);
        }
    }
}
