// Stand-in for the Google Maps API: the map draws no controls of its own, so there is nothing to set.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }
}
