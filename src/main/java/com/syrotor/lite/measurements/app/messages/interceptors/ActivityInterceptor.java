/*
 * Answers only for messages whose target handler's class name is exactly the activity thread's
 * handler. For those it reports the name "Activity", the class of message.obj as description, the
 * what code as item id and "lifecycle" as action. Every other message gets null, so the chain goes
 * on to the next interceptor.
 */
package com.syrotor.lite.measurements.app.messages.interceptors;

import android.os.Message;

import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.measurements.app.messages.EventContext;
import com.syrotor.lite.system.SystemServices;

/**
 * Knows the messages with which the system drives the app's activities: those of the activity
 * thread's handler.
 */
final class ActivityInterceptor extends MessageInterceptor {
    private static final String ACTIVITY_THREAD_HANDLER = "android.app.ActivityThread$H";

    ActivityInterceptor(SystemServices system, AppState appState) {
        super(system, appState);
    }

    @Override
    public EventContext intercept(Message message) {
        if (message.getTarget() == null || !ACTIVITY_THREAD_HANDLER.equals(message.getTarget().getClass().getName())) {
            return null;
        }
        return new MessageContext("Activity", message.obj == null ? null : message.obj.getClass().getName(),
                message.what, "lifecycle", "Activity");
    }
}
