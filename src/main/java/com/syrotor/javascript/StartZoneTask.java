/*
 * Queued by JsBridge for startZone: logs the zone name, starts that zone on the agent, then runs
 * the delegate; the bridge passes any name through, empty included.
 */
package com.syrotor.javascript;

import com.syrotor.lite.engine.Engine;
import com.syrotor.lite.system.logging.LogLevel;

final class StartZoneTask implements Runnable {
    private String zoneName;
    private Runnable delegate;

    StartZoneTask(String zoneName, Runnable delegate) {
        this.zoneName = zoneName;
        this.delegate = delegate;
    }

    @Override
    final public void run() {
        Engine.getInstance().getAgent().getLogger().log(JsBridge.TAG, LogLevel.Debug, "starting zone: name: " + zoneName);
        Engine.getInstance().getAgent().startZone(zoneName);
        delegate.run();
    }
}
