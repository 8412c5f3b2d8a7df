package com.syrotor.lite.report;

/**
 Marker interface implemented by sensors.
 */
public interface Event {
}
