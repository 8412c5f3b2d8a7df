/*
 * Keeps location fixes as they arrive and answers with the newest one as a GeoPoint, if it is
 * recent enough.
 */
package com.syrotor.lite.system.storage.locations;

import android.location.Location;

import com.syrotor.lite.report.GeoPoint;

import java.util.LinkedList;

/**
 * The fresh fixes of this run, newest first.
 */
public final class LocationStore {
    private final LinkedList<Location> fixes = new LinkedList<>();

    public synchronized void add(Location location) {
        fixes.addFirst(location);
    }

    /**
     * The newest fix if it was taken at or after since, else null; a count of 0 asks for none.
     */
    public synchronized GeoPoint getLastKnownLocation(int count, long since) {
        // Only the head is looked at, so any count other than 0 acts like 1. An empty store gives
        // null.
        Location newest = count == 0 ? null : fixes.peekFirst();
        // A newest fix taken before since gives null rather than a stale point.
        return newest == null || newest.getTime() < since ? null : new GeoPoint(newest.getLatitude(), newest.getLongitude());
    }
}
