package com.syrotor.lite.threading;

/**
 * A consumer of events.
 */
public interface EventSink {
    /**
     * BufferedEventSink keeps every accepted event until dispatchTo hands them over.
     */
    void accept(Object event);
}
