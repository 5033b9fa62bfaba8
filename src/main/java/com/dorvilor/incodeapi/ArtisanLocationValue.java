/*
 * An immutable latitude/longitude pair of doubles; both values are fixed at construction and only
 * read afterwards, with no range check.
 */
package com.dorvilor.incodeapi;

/**
 * A latitude/longitude pair for a location user variable (ArtisanProfileManager).
 */
public class ArtisanLocationValue {
    private final double latitude;
    private final double longitude;

    public ArtisanLocationValue(double latitude, double longitude) {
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
