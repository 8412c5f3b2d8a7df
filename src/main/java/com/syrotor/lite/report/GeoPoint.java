/*
 * Immutable, serializable pair of latitude and longitude, so a report's coordinates survive Java
 * serialization as they are.
 */
package com.syrotor.lite.report;

import java.io.Serializable;

/**
 * A report's coordinates.
 */
public class GeoPoint implements Serializable {
    private final double latitude;
    private final double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
