// Stand-in for the Google Maps Android API (com.google.android.gms.maps): not Google's library.
package com.google.android.gms.maps.model;

public final class CircleOptions {
    LatLng center;
    double radius;
    int fillColor;
    float strokeWidth = 10f;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    /** In metres. */
    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    /** ARGB. */
    public CircleOptions fillColor(int color) {
        fillColor = color;
        return this;
    }

    /** In screen pixels. */
    public CircleOptions strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }
}
