/*
 * Wraps one private SharedPreferences file for typed reads and writes. It registers itself for
 * change callbacks, so each change, whether made through this class or elsewhere, is relayed to
 * its listeners.
 */
package com.syrotor.lite.system;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * State the SDK keeps between runs, in the app's SharedPreferences. Listeners get a changed value
 * as text, so a boolean true arrives as "true".
 */
public class Preferences implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final SharedPreferences preferences;
    private final List<SettingsListener> listeners = new ArrayList<>();

    public Preferences(Context context) {
        this.preferences = context.getSharedPreferences("appright_preferences", Context.MODE_PRIVATE);
        this.preferences.registerOnSharedPreferenceChangeListener(this);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        // apply changes the in-memory value at once and writes the file in the background, so a
        // following get already sees the new value.
        preferences.edit().putBoolean(key, value).apply();
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public synchronized void addListener(SettingsListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences changed, String key) {
        List<SettingsListener> told;
        synchronized (this) {
            // Copied under the lock so the callbacks run unlocked and addListener can run in the
            // meantime.
            told = new ArrayList<>(listeners);
        }
        // The value is read back from the file's current map; a removed key gives null, which
        // reaches listeners as the text "null".
        String value = String.valueOf(changed.getAll().get(key));
        for (SettingsListener listener : told) {
            listener.onSettingChanged(key, value);
        }
    }
}
