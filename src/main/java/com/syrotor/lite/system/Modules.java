package com.syrotor.lite.system;

import android.content.Context;

import com.syrotor.lite.system.storage.locations.LocationStore;
import com.syrotor.lite.system.storage.markers.MarkerStore;
import com.syrotor.lite.system.storage.stacks.StackRecorder;

/**
 * The engine's stores.
 */
public class Modules {
    private final MarkerStore markerStore = new MarkerStore();
    private final LocationStore locationStore = new LocationStore();
    private final StackRecorder stackRecorder = new StackRecorder();
    private final Preferences preferences;

    public Modules(Context context) {
        this.preferences = new Preferences(context);
    }

    public MarkerStore getMarkerStore() {
        return markerStore;
    }

    public LocationStore getLocationProvider() {
        return locationStore;
    }

    public StackRecorder getStackRecorder() {
        return stackRecorder;
    }

    public Preferences getPreferences() {
        return preferences;
    }
}
