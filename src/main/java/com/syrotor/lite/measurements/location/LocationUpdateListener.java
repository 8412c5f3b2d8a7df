/*
 * One-shot listener for a fresh location request. The first update unregisters the listener. The
 * update's own fix is then set aside: the location source's rounded last known location is read
 * back and, if present, added to the module location store. The empty status and provider
 * callbacks make it react to location updates alone.
 */
package com.syrotor.lite.measurements.location;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.syrotor.lite.system.SystemServices;

/**
 * Takes the one fresh fix that the location source asked for: it stops the updates and keeps the
 * source's rounded location in the location store.
 */
final class LocationUpdateListener implements LocationListener {
    private final LocationSource source;
    private final LocationManager locationManager;
    private final SystemServices system;

    LocationUpdateListener(LocationSource source, LocationManager locationManager, SystemServices system) {
        this.source = source;
        this.locationManager = locationManager;
        this.system = system;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Unregistering comes first, so that any later delivery does not add more entries to the
        // store.
        locationManager.removeUpdates(this);
        // The delivered fix goes unused here. The source supplies the rounded value, which can be
        // null, and in that case nothing is stored.
        Location rounded = source.getLastKnownLocation();
        if (rounded != null) {
            system.getModules().getLocationStore().add(rounded);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
