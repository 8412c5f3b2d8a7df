package com.syrotor.lite.threading;

/**
 * Callback interface for consuming a type of event.
 */
public interface EventConsumer {
    /**
     * Called once per registered sink by fire() and once per buffered event by dispatchTo().
     */
    void consume(Object eventSink);
}
