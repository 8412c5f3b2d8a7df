/*
 * Sends the message straight to the event reporter; unlike most bridge tasks it has no delegate,
 * so no completion callback follows.
 */
package com.syrotor.javascript;

import com.syrotor.lite.engine.Engine;

/**
 * Reports a page load error of the WebView as a javascript event.
 */
final class ReceivedErrorTask implements Runnable {
    private final String message;
    ReceivedErrorTask(String message) {
        this.message = message;
    }

    @Override
    public void run() {
        Engine.getInstance().getAgent().getEventReporter().sendJavascript(message);
    }
}
