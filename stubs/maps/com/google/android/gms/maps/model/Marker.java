// Stand-in for the Google Maps API: a marker on the map.
package com.google.android.gms.maps.model;

public final class Marker {
    public final BitmapDescriptor icon;
    public final LatLng position;

    public Marker(MarkerOptions options) {
        icon = options.icon;
        position = options.position;
    }
}
