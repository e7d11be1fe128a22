// Stand-in for Google Play services' OnStreetViewPanoramaReadyCallback (not served here): takes the ready panorama, for the app's own code to run.
package com.google.android.gms.maps;

public interface OnStreetViewPanoramaReadyCallback {
    void onStreetViewPanoramaReady(StreetViewPanorama panorama);
}
