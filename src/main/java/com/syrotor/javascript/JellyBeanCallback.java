/*
 * The completion callback handed to the tasks of a JellyBeanWebViewAPI; it writes one debug line
 * to the engine's logger, tagged with the bridge tag.
 */
package com.syrotor.javascript;

import com.syrotor.lite.engine.Engine;
import com.syrotor.lite.system.logging.LogLevel;

/**
 * Runs after each command that a JellyBeanWebViewAPI forwards: it logs that the command is done.
 */
final class JellyBeanCallback implements Runnable {
    private final JellyBeanWebViewAPI api;
    JellyBeanCallback(JellyBeanWebViewAPI api) {
        this.api = api;
    }

    @Override
    public void run() {
        // getSimpleName names the api's runtime class, so a subclass shows its own name in the
        // log.
        Engine.getInstance().getAgent().getLogger().log(JsBridge.TAG, LogLevel.Debug, "javascript command done for " + api.getClass().getSimpleName());
    }
}
