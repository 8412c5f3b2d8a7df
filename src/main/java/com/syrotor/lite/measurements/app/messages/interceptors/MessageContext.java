/*
 * An immutable value holding the five facts an interceptor found, read back through the
 * EventContext getters. The localized name ignores its argument and returns the plain name.
 */
package com.syrotor.lite.measurements.app.messages.interceptors;

import com.syrotor.lite.measurements.app.messages.EventContext;

/**
 * What an interceptor found a message to be about.
 */
final class MessageContext extends EventContext {
    private final String name;
    private final String description;
    private final int itemId;
    private final String action;
    private final String label;

    MessageContext(String name, String description, int itemId, String action, String label) {
        this.name = name;
        this.description = description;
        this.itemId = itemId;
        this.action = action;
        this.label = label;
    }

    @Override
    public String getContextName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public int getItemId() {
        return itemId;
    }

    @Override
    public String getAction() {
        return action;
    }

    @Override
    public String getLocalizedContextName(boolean autotracking) {
        return name;
    }

    @Override
    public String getDefaultLabel() {
        // ActivityInterceptor passes "Activity" as the label, while MessageInterceptor passes null
        // and so gets the inherited default.
        return label == null ? super.getDefaultLabel() : label;
    }
}
