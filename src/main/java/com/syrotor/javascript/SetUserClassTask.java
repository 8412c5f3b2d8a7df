/*
 * Queued by JsBridge for setUserClass: logs the class name, sets it on the agent, then runs the
 * delegate; the bridge has already rejected empty names.
 */
package com.syrotor.javascript;

import com.syrotor.lite.engine.Engine;
import com.syrotor.lite.system.logging.LogLevel;

final class SetUserClassTask implements Runnable {
    private String className;
    private Runnable delegate;

    SetUserClassTask(String className, Runnable delegate) {
        this.className = className;
        this.delegate = delegate;
    }

    @Override
    final public void run() {
        Engine.getInstance().getAgent().getLogger().log(JsBridge.TAG, LogLevel.Debug, "setting user class: name:" + className);
        Engine.getInstance().getAgent().setUserClass(className);
        delegate.run();
    }
}
