/*
 * A mutable carrier for a message and a time, set together by setMessageAt and delivered to each
 * observer's onMessageTimed. It is reused per thread, so the pair must be set just before firing.
 */
package com.syrotor.lite.measurements.app.messages;

import android.os.Message;

import com.syrotor.lite.threading.EventConsumer;

/**
 * Tells each message observer that the main thread took a message, and when.
 */
final class TimedMessageHolder implements EventConsumer {
    private Message message;
    private long time;

    void setMessageAt(Message message, long time) {
        this.message = message;
        this.time = time;
    }

    @Override
    public void consume(Object observer) {
        ((MessageObserver) observer).onMessageTimed(message, time);
    }
}
