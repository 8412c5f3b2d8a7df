/*
 * Supplies fakeNext, which stands in for MessageQueue.next and forwards each call to the
 * MessageProvider registered through setListener.
 */
package com.syrotor.lite.measurements.app.messages;

import android.os.Message;

public class MessageInterceptor {
    private static MessageProvider sListener;

    public static void setListener(MessageProvider listener) {
        sListener = listener;
    }

    Message fakeNext() {
        return sListener.nextMessage(this);
    }
}
