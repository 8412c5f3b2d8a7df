/*
 * Runs on the bridge's thread pool for clearUserClass: logs a debug line, clears the agent's user
 * class, then runs the caller's delegate.
 */
package com.syrotor.javascript;

import com.syrotor.lite.engine.Engine;
import com.syrotor.lite.system.logging.LogLevel;

final class ClearUserClassTask implements Runnable {
    private Runnable delegate;

    ClearUserClassTask(Runnable delegate) {
        this.delegate = delegate;
    }

    @Override
    final public void run() {
        Engine.getInstance().getAgent().getLogger().log(JsBridge.TAG, LogLevel.Debug, "clearing user class");
        Engine.getInstance().getAgent().clearUserClass();
        delegate.run();
    }
}
