// Stand-in for Google Play services' maps CameraUpdate (not served here): a camera move that a stand-in GoogleMap applies, for the app's own code to run.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final CameraPosition position;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding) {
        this.position = position;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * The position after the move. Bounds are centred, at the greatest zoom (at most 21) that fits them in
     * the map's size less the padding on each side, the world being 256 dp wide at zoom 0 (Web Mercator);
     * a map not laid out yet keeps its zoom.
     */
    CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density) {
        if (position != null) return position;
        float zoom = current.zoom;
        if (widthPx > 2 * padding && heightPx > 2 * padding) {
            double lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
            double latFraction = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);
            double lngZoom = Math.log((widthPx - 2 * padding) / density / 256 / lngFraction) / Math.log(2);
            double latZoom = Math.log((heightPx - 2 * padding) / density / 256 / latFraction) / Math.log(2);
            zoom = (float) Math.min(21, Math.min(lngZoom, latZoom));
        }
        return new CameraPosition(bounds.getCenter(), zoom);
    }

    private static double mercatorY(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }
}
