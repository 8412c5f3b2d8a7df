/*
 * Carries one detected ANR from the watchdog to a listener. It holds the stalled message, the
 * captured thread stacks, the thread samples and the measured delay, and hands them to the
 * AnrListener given to consume.
 */
package com.syrotor.lite.measurements.app.anr;

import android.os.Message;

import com.syrotor.lite.measurements.app.messages.MessageTrace;
import com.syrotor.lite.threading.EventConsumer;

import java.util.LinkedList;
import java.util.Map;

final class AnrEvent implements EventConsumer {

    private Message message;
    private Map extras;
    private LinkedList threadList;
    private AnrSource source;
    private long delay;

    AnrEvent(AnrSource source, Message message, Map extras, LinkedList threadList, long delay) {
        this.source = source;
        this.message = message;
        this.extras = extras;
        this.threadList = threadList;
        this.delay = delay;
    }

    /**
     * source.pendingEvent is read when consume runs, not when the event was built, so the listener
     * gets whatever the source holds at delivery time.
     */
    @Override
    public final void consume(Object obj) {
        ((AnrListener) obj).onAnr(message, MessageTrace.toEventData(message), source.pendingEvent,
                extras, threadList, delay);
    }
}
