/*
 * Delivers one long-shown progress window report to a ProgressListener through onProgressShown. It
 * carries the duration and the title and message that the monitor's AlertReader last read.
 */
package com.syrotor.lite.measurements.app.progress;

import com.syrotor.lite.threading.EventConsumer;

/**
 * An implementation of {@link EventConsumer}.
 *
 *
 */
final class WindowAlertEvent implements EventConsumer {
    private long elapsedTime;
    private long startTime;
    private String title;
    private String message;
    
    private ProgressBarMonitor monitor;


    WindowAlertEvent(
            ProgressBarMonitor monitor,
            long elapsedTime, 
            long startTime, 
            String title, 
            String message) {
        this.monitor = monitor;
        this.elapsedTime = elapsedTime;
        this.startTime = startTime;
        this.title = title;
        this.message = message;
    }

    /**
     * currentActivityName is read from the monitor at delivery time, not captured when the event
     * was built.
     */
    @Override
    public final void consume(Object listener) {
        ((ProgressListener) listener).onProgressShown(
                elapsedTime, title, message, monitor.currentActivityName);
    }
}
