/*
 * Queued by JsBridge for sendNow: logs a debug line, asks the agent to send now, then runs the
 * caller's delegate.
 */
package com.syrotor.javascript;

import com.syrotor.lite.engine.Engine;
import com.syrotor.lite.system.logging.LogLevel;

final class SendNowTask implements Runnable {
    private Runnable delegate;

    SendNowTask(Runnable delegate) {
        this.delegate = delegate;
    }


    @Override
    final public void run() {
        Engine.getInstance().getAgent().getLogger().log(JsBridge.TAG, LogLevel.Debug, "performing send now()");
        Engine.getInstance().getAgent().sendNow();
        delegate.run();
    }
}
