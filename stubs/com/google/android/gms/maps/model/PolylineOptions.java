// Stand-in for Google Play services' maps PolylineOptions (not served here): the points and look of a new line, for the app's own code to run.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();
    float width;
    int color;

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    /** Nothing is drawn here, so the drawing order is not kept. */
    public PolylineOptions zIndex(float zIndex) {
        return this;
    }

    /** Nothing is drawn here, so how the segments bend is not kept. */
    public PolylineOptions geodesic(boolean geodesic) {
        return this;
    }
}
