/*
 * A bridge task that stores one key and value in the user metadata through the controller, then
 * runs its delegate callback.
 */
package com.syrotor.javascript;

import com.syrotor.lite.engine.Engine;

/**
 * Puts a user metadata entry.
 */
final class PutUserMetadataTask implements Runnable {
    private final String key;
    private final String value;
    private final Runnable delegate;
    PutUserMetadataTask(String key, String value, Runnable delegate) {
        this.key = key;
        this.value = value;
        this.delegate = delegate;
    }

    @Override
    public void run() {
        // The controller logs a JSONException from the transport and does not throw it, so the
        // delegate still runs after bad metadata.
        Engine.getInstance().getAgent().putUserMetadata(key, value);
        delegate.run();
    }
}
