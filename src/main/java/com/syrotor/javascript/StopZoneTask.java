/*
 * Queued by JsBridge for stopZone: logs a debug line, stops the agent's zone, then runs the
 * delegate; it takes no zone name.
 */
package com.syrotor.javascript;

import com.syrotor.lite.engine.Engine;
import com.syrotor.lite.system.logging.LogLevel;

final class StopZoneTask implements Runnable {
    private Runnable delegate;

    StopZoneTask(Runnable delegate) {
        this.delegate = delegate;
    }


    @Override
    final public void run() {
        Engine.getInstance().getAgent().getLogger().log(JsBridge.TAG, LogLevel.Debug, "stopping zone");
        Engine.getInstance().getAgent().stopZone();
        delegate.run();
    }
}
