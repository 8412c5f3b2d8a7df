/*
 * Wraps a Runnable so that its work runs beneath this class's run frame. start builds and starts a
 * new named thread on every call, with no pooling.
 */
package com.syrotor.lite.measurements.app.tasks;

/**
 * Runs the SDK's own work on a thread of its own; the frame of this class marks such a thread as
 * the SDK's when threads are sampled.
 */
public final class SdkTask implements Runnable {
    private final Runnable work;

    public SdkTask(Runnable work) {
        this.work = work;
    }

    public static void start(String name, Runnable work) {
        new Thread(new SdkTask(work), name).start();
    }

    @Override
    public void run() {
        work.run();
    }
}
