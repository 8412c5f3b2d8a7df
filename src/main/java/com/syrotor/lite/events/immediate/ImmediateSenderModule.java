/*
 * Provider that always reports itself as supported and is enabled by the
 * auto_send_malfunction_sensor setting. Each createSensor call builds a new ImmediateSender, which
 * registers itself with the lifecycle and the preferences.
 */
package com.syrotor.lite.events.immediate;

import com.syrotor.lite.report.Event;
import com.syrotor.lite.report.SensorProvider;
import com.syrotor.lite.system.SystemServices;

public final class ImmediateSenderModule implements SensorProvider {
    private final SystemServices core;

    public ImmediateSenderModule(SystemServices core) {
        this.core = core;
    }

    @Override
    public final boolean isSupported() {
        return true;
    }

    @Override
    public final boolean isEnabled() {
        return this.core.getSettings().getBoolean("auto_send_malfunction_sensor");
    }

    @Override
    public final Event createSensor() {
        return new ImmediateSender(this.core);
    }

    @Override
    public final String getSensorClassName() {
        return ImmediateSender.class.getSimpleName();
    }
}
