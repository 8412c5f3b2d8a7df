/*
 * A catch-all interceptor and base class. It names a message by its callback's class when there is
 * one (a posted Runnable), otherwise by its target handler's class, and reports the obj class, the
 * what code and the action "message" with no label. Subclasses override intercept to answer only
 * for messages they know.
 */
package com.syrotor.lite.measurements.app.messages.interceptors;

import android.os.Message;

import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.measurements.app.messages.EventContext;
import com.syrotor.lite.system.SystemServices;

/**
 * Tells what a main-thread message is about. This one takes any message: its callback's class,
 * or else its handler's, with the class of its object and its what code.
 */
public class MessageInterceptor {
    protected final SystemServices system;
    protected final AppState appState;

    public MessageInterceptor(SystemServices system, AppState appState) {
        this.system = system;
        this.appState = appState;
    }

    /**
     * The message's context, or null when this interceptor does not know the message.
     */
    public EventContext intercept(Message message) {
        Object source = message.getCallback() != null ? message.getCallback() : message.getTarget();
        // Only a message with neither a callback nor a target is declined, so this interceptor
        // answers nearly every message.
        if (source == null) {
            return null;
        }
        return new MessageContext(source.getClass().getName(), message.obj == null ? null : message.obj.getClass().getName(),
                message.what, "message", null);
    }
}
