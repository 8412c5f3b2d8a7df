/*
 * Hands an Angular error to the event reporter to be held until the next send, instead of sending
 * it at once; it has no delegate.
 */
package com.syrotor.javascript;

import com.syrotor.lite.engine.Engine;

/**
 * Keeps an Angular error, named "path(file:line)", to be reported as a javascript event with the next send.
 */
final class ReportAngularErrorTask implements Runnable {
    private final String name;
    private final String error;
    ReportAngularErrorTask(String name, String error) {
        this.name = name;
        this.error = error;
    }

    @Override
    public void run() {
        // The name and the error text are joined by one newline into a single event text.
        Engine.getInstance().getAgent().getEventReporter().sendJavascriptLater(name + "\n" + error);
    }
}
