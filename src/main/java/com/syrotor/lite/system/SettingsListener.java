/*
 * The callback for both AppSettings.set and Preferences changes, given the key and the new value.
 */
package com.syrotor.lite.system;

/**
 * Told when a setting or preference changes.
 */
public interface SettingsListener {
    void onSettingChanged(String setting, Object value);
}
