/*
 * The common base for the marker sensors. It holds the system services and writes a message as a
 * marker, passing -1 to the marker store. It also registers the sensor with an event registry when
 * that registry is not null.
 */
package com.syrotor.lite.report.markers;

import com.syrotor.lite.report.Event;
import com.syrotor.lite.system.SystemServices;
import com.syrotor.lite.threading.EventRegistry;

public abstract class BaseSensor implements Event {
    protected final SystemServices system;

    protected final void logEvent(String message) {
        this.system.getModules().getMarkerStore().addMarker(message, -1L);
    }

    protected final void subscribe(EventRegistry eventRegistry) {
        // A null registry is ignored, so the sensor is still built but never receives those
        // events.
        if (eventRegistry != null) {
            eventRegistry.register(this);
        }
    }

    public BaseSensor(SystemServices systemServices) {
        this.system = systemServices;
    }
}
