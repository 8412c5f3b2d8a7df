/*
 * String settings with a fixed order of sources: the bundled properties are loaded first, then
 * each manifest meta-data entry replaces the default with the same key. Readers parse the text on
 * demand; set stores text but hands listeners the original object. After construction, the values
 * and listener maps are only touched under the instance lock.
 */
package com.syrotor.lite.system;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The SDK's settings: the defaults of settings.properties, each overridden by the host app's
 * manifest meta-data of the same name. Changes made with set are told to the key's listeners.
 */
public class AppSettings {
    private final Map<String, String> values = new HashMap<>();
    private final Map<String, List<SettingsListener>> listeners = new HashMap<>();

    public AppSettings(Context context) {
        Properties defaults = new Properties();
        try (InputStream in = AppSettings.class.getResourceAsStream("settings.properties")) {
            defaults.load(in);
        } catch (IOException e) {
            // A read failure stops construction, so no partial set of defaults is kept.
            throw new IllegalStateException("settings.properties is missing", e);
        }
        for (String key : defaults.stringPropertyNames()) {
            values.put(key, defaults.getProperty(key));
        }
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                for (String key : metaData.keySet()) {
                    // Meta-data values of any type are kept as text: an integer 5 becomes "5" and
                    // a boolean true becomes "true".
                    values.put(key, String.valueOf(metaData.get(key)));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // no meta-data: the defaults stay
        }
    }

    public synchronized String getString(String key) {
        return values.get(key);
    }

    public boolean getBoolean(String key) {
        // parseBoolean is true only for "true" in any letter case, so a missing key gives false.
        return Boolean.parseBoolean(getString(key));
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public long getLong(String key) {
        String value = getString(key);
        // A missing or empty value reads as 0. Other text is trimmed and then parsed, so " 42 "
        // gives 42, and text that is not a number throws NumberFormatException.
        return value == null || value.isEmpty() ? 0L : Long.parseLong(value.trim());
    }

    public synchronized void addListener(String key, SettingsListener listener) {
        List<SettingsListener> keyListeners = listeners.get(key);
        if (keyListeners == null) {
            keyListeners = new ArrayList<>();
            listeners.put(key, keyListeners);
        }
        keyListeners.add(listener);
    }

    public void set(String key, Object value) {
        List<SettingsListener> told;
        synchronized (this) {
            values.put(key, String.valueOf(value));
            // The listener list is copied under the lock and the callbacks run outside it, so a
            // listener may call back into these settings or add listeners without a deadlock or a
            // concurrent-modification failure.
            told = listeners.containsKey(key) ? new ArrayList<>(listeners.get(key)) : new ArrayList<SettingsListener>();
        }
        for (SettingsListener listener : told) {
            listener.onSettingChanged(key, value);
        }
    }
}
