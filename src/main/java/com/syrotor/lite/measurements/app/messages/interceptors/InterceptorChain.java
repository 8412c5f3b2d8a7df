/*
 * Holds an ordered list of MessageInterceptors and asks them in insertion order, returning the
 * first non-null context. registerDefaults adds only the activity interceptor, and callers append
 * more with addInterceptor.
 */
package com.syrotor.lite.measurements.app.messages.interceptors;

import android.os.Message;

import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.measurements.app.messages.EventContext;
import com.syrotor.lite.system.SystemServices;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks its interceptors in turn what a message is about; the first answer counts.
 */
public final class InterceptorChain {
    private final SystemServices system;
    private final AppState appState;
    private final List<MessageInterceptor> interceptors = new ArrayList<>();

    public InterceptorChain(SystemServices system, AppState appState) {
        this.system = system;
        this.appState = appState;
    }

    public void registerDefaults() {
        // Order decides precedence: the base MessageInterceptor answers for any message with a
        // callback or target, so anything added after one is never reached.
        addInterceptor(new ActivityInterceptor(system, appState));
    }

    public void addInterceptor(MessageInterceptor interceptor) {
        interceptors.add(interceptor);
    }

    /**
     * The context of the message, or null when no interceptor knows it or there is no message.
     */
    public EventContext intercept(Message message) {
        if (message == null) {
            return null;
        }
        // With an empty list, every message yields null.
        for (MessageInterceptor interceptor : interceptors) {
            EventContext context = interceptor.intercept(message);
            if (context != null) {
                return context;
            }
        }
        return null;
    }
}
