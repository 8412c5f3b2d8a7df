/*
 * Holds one flag fixed at construction and passes it to each observer through setActive; consume
 * casts its argument, so only MessageObservers may be given.
 */
package com.syrotor.lite.measurements.app.messages;

import com.syrotor.lite.threading.EventConsumer;

/**
 * Tells each message observer whether messages are being processed.
 */
final class FlagHolder implements EventConsumer {
    private final boolean active;

    FlagHolder(MessageQueueMonitor monitor, boolean active) {
        this.active = active;
    }

    @Override
    public void consume(Object observer) {
        ((MessageObserver) observer).setActive(active);
    }
}
