/*
 * Lets an intercepted queue ask for its next message, passing the queue object itself.
 */
package com.syrotor.lite.measurements.app.messages;

import android.os.Message;

public interface MessageProvider {
    public Message nextMessage(Object messageQueue);
}
