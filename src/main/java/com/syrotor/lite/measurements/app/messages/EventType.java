/*
 * Names the kinds of records carried on the message monitor's event queue.
 */
package com.syrotor.lite.measurements.app.messages;

public enum EventType {
     NONE,
     ENQUEUE,
     NEXT,
     DONE,
     RECYCLE;
}
