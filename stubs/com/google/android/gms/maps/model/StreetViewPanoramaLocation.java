// Stand-in for Google Play services' StreetViewPanoramaLocation (not served here): where a stand-in panorama stands, for the app's own code to run.
package com.google.android.gms.maps.model;

public final class StreetViewPanoramaLocation {
    public final StreetViewPanoramaLink[] links;
    public final LatLng position;

    public StreetViewPanoramaLocation(StreetViewPanoramaLink[] links, LatLng position) {
        this.links = links;
        this.position = position;
    }
}
