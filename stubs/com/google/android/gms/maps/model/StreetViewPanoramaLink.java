// Stand-in for Google Play services' StreetViewPanoramaLink (not served here): the type of a panorama's links to its neighbours, none of which exist here, for the app's own code to run.
package com.google.android.gms.maps.model;

public final class StreetViewPanoramaLink {
}
