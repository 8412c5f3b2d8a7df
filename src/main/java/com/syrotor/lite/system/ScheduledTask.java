/*
 * Periodic work passed to Scheduler.schedule and run on the scheduler's thread.
 */
package com.syrotor.lite.system;

/**
 * Work the scheduler runs every given number of seconds until it is cancelled.
 */
public interface ScheduledTask {
    void run();
}
