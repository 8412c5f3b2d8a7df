/*
 * Lets listeners be added to and removed from an event source.
 */
package com.syrotor.lite.threading;

public interface EventRegistry {
    void register(Object eventSink);
    void unregister(Object eventSink);
}
