// Stand-in for Google Play services' StreetViewPanoramaCamera (not served here): which way a panorama looks, for the app's own code to run.
package com.google.android.gms.maps.model;

public final class StreetViewPanoramaCamera {
    public final float bearing;

    public StreetViewPanoramaCamera(float bearing) {
        this.bearing = bearing;
    }

    public static final class Builder {
        private float bearing;

        public Builder bearing(float bearing) {
            this.bearing = bearing;
            return this;
        }

        public StreetViewPanoramaCamera build() {
            return new StreetViewPanoramaCamera(bearing);
        }
    }
}
