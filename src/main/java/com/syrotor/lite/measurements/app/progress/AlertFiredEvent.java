/*
 * Delivers one too-long-visible alert for a single progress bar to a ProgressListener. It passes
 * the bar, its id name and the visible duration that ProgressBarMonitor computed when the bar
 * stopped being shown.
 */
package com.syrotor.lite.measurements.app.progress;

import android.widget.ProgressBar;

import com.syrotor.lite.threading.EventConsumer;

/**
 * An implementation of {@link EventConsumer}.
 *
 *
 */
final class AlertFiredEvent implements EventConsumer {

    private ProgressBarMonitor monitor;

    private ProgressBar bar;
    private String barId;
    private long elapsedTime;
    private ProgressBarState state;


    AlertFiredEvent(
            ProgressBarMonitor monitor,
            ProgressBar bar,
            String barId,
            long elapsedTime,
            ProgressBarState state) {
        this.monitor = monitor;
        this.bar = bar;
        this.barId = barId;
        this.elapsedTime = elapsedTime;
        this.state = state;
    }

    /**
     * The activity name is read from the monitor at delivery, so it holds the monitor's latest
     * value rather than the one at firing.
     */
    @Override
    public final void consume(Object listener) {

        state.getSince();
        ((ProgressListener) listener).onProgressVisibleTooLong(bar, barId,
                elapsedTime, monitor.currentActivityName);
    }
}
