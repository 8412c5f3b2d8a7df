/*
 * A bridge task that asks the running engine to save a marker named by its type, with no frames,
 * and then runs its delegate callback.
 */
package com.syrotor.javascript;

import com.syrotor.lite.engine.Engine;

/**
 * Sets an automatic marker of the page, named by its type.
 */
final class AddAutoMarkerTask implements Runnable {
    private final String type;
    private final Runnable delegate;
    AddAutoMarkerTask(String type, Runnable delegate) {
        this.type = type;
        this.delegate = delegate;
    }

    @Override
    public void run() {
        // The frames argument is null because an automatic marker carries no script stack.
        Engine.getInstance().getAgent().addMarker(type, null);
        delegate.run();
    }
}
