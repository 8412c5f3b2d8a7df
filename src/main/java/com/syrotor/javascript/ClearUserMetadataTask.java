/*
 * A bridge task that clears the user metadata through the running engine's controller, then runs
 * its delegate callback.
 */
package com.syrotor.javascript;

import com.syrotor.lite.engine.Engine;

/**
 * Clears the user metadata.
 */
final class ClearUserMetadataTask implements Runnable {
    private final Runnable delegate;
    ClearUserMetadataTask(Runnable delegate) {
        this.delegate = delegate;
    }

    @Override
    public void run() {
        Engine.getInstance().getAgent().clearUserMetadata();
        delegate.run();
    }
}
