/*
 * A mutable carrier: setMessage stores a message, then each consume call passes that same message
 * to an observer's onMessage. It is reused per thread, so the message must be set just before
 * firing.
 */
package com.syrotor.lite.measurements.app.messages;

import android.os.Message;

import com.syrotor.lite.threading.EventConsumer;

/**
 * Tells each message observer that the main thread finished a message.
 */
final class MessageHolder implements EventConsumer {
    private Message message;

    void setMessage(Message message) {
        this.message = message;
    }

    @Override
    public void consume(Object observer) {
        ((MessageObserver) observer).onMessage(message);
    }
}
