/*
 * A bridge task that removes one user metadata key through the controller, then runs its delegate
 * callback.
 */
package com.syrotor.javascript;

import com.syrotor.lite.engine.Engine;

/**
 * Removes a user metadata entry.
 */
final class RemoveUserMetadataTask implements Runnable {
    private final String key;
    private final Runnable delegate;
    RemoveUserMetadataTask(String key, Runnable delegate) {
        this.key = key;
        this.delegate = delegate;
    }

    @Override
    public void run() {
        Engine.getInstance().getAgent().removeUserMetadata(key);
        delegate.run();
    }
}
