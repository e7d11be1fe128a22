// Stand-in for Google Play services' maps OnMapReadyCallback (not served here): takes the ready map, for the app's own code to run.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
