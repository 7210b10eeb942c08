// Stands in for Google Maps' Marker: a marker the stand-in map draws.
package com.google.android.gms.maps.model;

public final class Marker {
    public final LatLng position;
    public final String title;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
    }
}
