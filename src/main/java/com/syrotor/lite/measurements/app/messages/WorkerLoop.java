/*
 * The consuming side of a handoff with the main thread. Under the queueSignal lock, pendingCount
 * counts the records posted to eventQueue; this loop waits for a count, takes one, polls one
 * record and acts on its type. Every record it handles is either recycled or released.
 */
package com.syrotor.lite.measurements.app.messages;

/**
 * Turns the records that the main thread posts into traces: a NEXT record starts a trace, the
 * DONE record of the same message finishes it and hands it to the observers. A NONE record after
 * interception was found not to work tells the observers that messages are no longer processed.
 */
final class WorkerLoop implements Runnable {
    private final MessageQueueMonitor monitor;

    WorkerLoop(MessageQueueMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void run() {
        while (true) {
            Object signal = monitor.queueSignal;
            synchronized (signal) {
                // The wait sits in a loop, so a wake-up with no pending count waits again;
                // interruption ends the worker.
                while (monitor.pendingCount == 0) {
                    try {
                        signal.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                monitor.pendingCount--;
            }
            java.util.concurrent.ConcurrentLinkedQueue queue = monitor.eventQueue;
            MessageRecord record = queue == null ? null : (MessageRecord) queue.poll();
            // An empty or absent queue turns the count just taken into a no-op.
            if (record == null) {
                continue;
            }
            switch (record.getType()) {
                case NEXT:
                    // Clears the previous message's samples, so StackSampler starts the new
                    // message from nothing.
                    monitor.sampledStack = null;
                    monitor.sampleFlag = false;
                    MessageQueueMonitor.clearSamples(monitor);
                    MessageQueueMonitor.startTrace(monitor, record);
                    record.recycle();
                    break;
                case DONE:
                    if (monitor.pollStacks) {
                        // When polling is on, stacks are requested before the trace is finished.
                        MessageQueueMonitor.requestStacks(monitor, true);
                    }
                    MessageQueueMonitor.finishTrace(monitor, record);
                    // With currentRecord null, StackSampler skips sampling until a record is set
                    // again.
                    monitor.currentRecord = null;
                    record.recycle();
                    break;
                default:
                    // Only when interception is off does such a record end the worker; the record
                    // is then released instead of recycled.
                    if (!monitor.interceptionEnabled) {
                        MessageQueueMonitor.notifyResult(monitor, false);
                        MessageQueueMonitor.release(monitor, record);
                        return;
                    }
                    record.recycle();
            }
        }
    }
}
