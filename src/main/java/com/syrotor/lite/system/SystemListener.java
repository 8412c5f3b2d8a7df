/*
 * Periodic work that Scheduler.register runs on its thread.
 */
package com.syrotor.lite.system;

/**
 * Work the scheduler starts every given number of seconds until it is unregistered.
 */
public interface SystemListener {
    void process();
}
