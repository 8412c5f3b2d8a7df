/*
 * Listens for activated events and, while the IMMEDIATE_DEVICE preference is on, starts a new
 * thread running ImmediateSendTask for each BaseEvent, so the lifecycle sends at once. The flag is
 * read from preferences in the constructor and is then kept current by onSettingChanged.
 * ImmediateSendTask reaches the lifecycle through the package-private core field.
 */
package com.syrotor.lite.events.immediate;

import android.util.Log;

import com.syrotor.lite.engine.Engine;
import com.syrotor.lite.report.Event;
import com.syrotor.lite.report.Reportable;
import com.syrotor.lite.events.model.base.BaseEvent;
import com.syrotor.lite.system.SettingsListener;
import com.syrotor.lite.system.SystemStateListener;
import com.syrotor.lite.system.SystemServices;
import com.syrotor.lite.system.logging.LogLevel;

public class ImmediateSender implements Event, SystemStateListener, SettingsListener {

    private static final String TAG = ImmediateSender.class.getName();
    private boolean immediateSend = false;
    /**
     * Package-private so that ImmediateSendTask can reach the lifecycle through it.
     */
    SystemServices core;

    public ImmediateSender(SystemServices core) {
        this.core = core;
        core.getLifecycle().register(this);
        core.getModules().getPreferences().addListener(this);
        // The listener is added before the starting value is read, so a change made after this
        // point still reaches onSettingChanged.
        this.immediateSend = core.getModules().getPreferences().getBoolean("IMMEDIATE_DEVICE", false);
    }

    @Override
    public final void onActivated(Reportable event) {
        if (!this.immediateSend) {
            this.core.getLogger().log(TAG, LogLevel.Basic, "not IMMEDIATE_DEVICE, not sending event immediately");
        } else if (event instanceof BaseEvent) {
            if (Engine.getInstance() != null) {
                new Thread(new ImmediateSendTask(this)).start();
            } else {
                this.core.getLogger().log(TAG, LogLevel.Basic, "unable to send events immediately, engine is null");
            }
        }
    }

    @Override
    public final void onSettingChanged(String setting, Object value) {
        if (setting.equals("IMMEDIATE_DEVICE")) {
            try {
                // Only the exact String "true" turns sending on. A Boolean true, or any other
                // value, turns it off.
                this.immediateSend = "true".equals(value);
            } catch (Exception e) {
                Log.e(TAG, "in valueChanged: caught exception", e);
            }
        }
    }

    @Override
    public final void onReset() {
    }

    @Override
    public final void onDeactivated(Reportable error) {
    }
}
