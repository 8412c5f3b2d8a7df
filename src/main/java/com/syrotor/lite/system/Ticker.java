/*
 * A periodic callback that Scheduler.schedule(Ticker, int) calls on its thread.
 */
package com.syrotor.lite.system;

/**
 * Ticked by the scheduler every given number of seconds until it is cancelled.
 */
public interface Ticker {
    void onTick();
}
