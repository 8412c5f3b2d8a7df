/*
 * Holds one instance of each engine store for as long as it lives. The marker, location and stack
 * stores are created with it, the preferences come from the given context, and the metadata source
 * is injected later.
 */
package com.syrotor.lite.system;

import android.content.Context;

import com.syrotor.lite.system.storage.locations.LocationStore;
import com.syrotor.lite.system.storage.markers.MarkerStore;
import com.syrotor.lite.system.storage.metadata.MetadataSource;
import com.syrotor.lite.system.storage.stacks.StackRecorder;

/**
 * The engine's stores.
 */
public class Modules {
    private final MarkerStore markerStore = new MarkerStore();
    private final LocationStore locationStore = new LocationStore();
    private final StackRecorder stackRecorder = new StackRecorder();
    private final Preferences preferences;
    /**
     * Null until setMetadataSource runs; volatile so that a source set on one thread is seen by
     * getters on other threads.
     */
    private volatile MetadataSource metadataSource;

    public Modules(Context context) {
        this.preferences = new Preferences(context);
    }

    public MarkerStore getMarkerStore() {
        return markerStore;
    }

    public LocationStore getLocationStore() {
        return locationStore;
    }

    public MetadataSource getMetadataSource() {
        return metadataSource;
    }

    /**
     * The device's metadata store, which the engine makes from its device measurements.
     */
    public void setMetadataSource(MetadataSource metadataSource) {
        this.metadataSource = metadataSource;
    }

    public StackRecorder getStackRecorder() {
        return stackRecorder;
    }

    public Preferences getPreferences() {
        return preferences;
    }
}
