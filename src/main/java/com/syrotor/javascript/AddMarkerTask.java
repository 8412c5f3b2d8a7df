/*
 * A bridge task that turns the script's stack into frames with ReportBugTask.frames, asks the
 * controller to save a marker with them, then runs its delegate callback.
 */
package com.syrotor.javascript;

import com.syrotor.lite.engine.Engine;

/**
 * Sets a page's marker with the script's stack.
 */
final class AddMarkerTask implements Runnable {
    private final String message;
    private final String stack;
    private final Runnable delegate;
    AddMarkerTask(String message, String stack, Runnable delegate) {
        this.message = message;
        this.stack = stack;
        this.delegate = delegate;
    }

    @Override
    public void run() {
        Engine.getInstance().getAgent().addMarker(message, ReportBugTask.frames(stack));
        delegate.run();
    }
}
