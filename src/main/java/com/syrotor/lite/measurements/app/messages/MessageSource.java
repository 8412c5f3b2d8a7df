/*
 * Adds to the event registry a way to fetch the recorded thread samples as a list.
 */
package com.syrotor.lite.measurements.app.messages;

import com.syrotor.lite.threading.EventRegistry;

import java.util.LinkedList;

/**
 * MessageSource interface
 */
public interface MessageSource extends EventRegistry {
    public LinkedList getSamples();
}
