/*
 * Wraps one provider's last fix so that several candidates can be sorted and the first one taken
 * as the best.
 */
package com.syrotor.lite.measurements.location;

import android.location.Location;

/**
 * A provider's last fix; candidates sort newest first, then most accurate first.
 */
final class LocationCandidate implements Comparable<LocationCandidate> {
    private final String provider;
    private final Location location;

    LocationCandidate(LocationSource source, String provider, Location location) {
        this.provider = provider;
        this.location = location;
    }

    String getProvider() {
        return provider;
    }

    Location getLocation() {
        return location;
    }

    @Override
    public int compareTo(LocationCandidate other) {
        // The arguments are reversed so that a later fix sorts first, e.g. fixes at 2000 ms and
        // 1000 ms order with 2000 first.
        int byTime = Long.compare(other.location.getTime(), location.getTime());
        // On equal times, the smaller accuracy radius, which is the more accurate fix, sorts
        // first.
        return byTime != 0 ? byTime : Float.compare(location.getAccuracy(), other.location.getAccuracy());
    }
}
