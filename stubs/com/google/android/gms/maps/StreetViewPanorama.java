// Stand-in for Google Play services' StreetViewPanorama (not served here): keeps the position it is given and reports it as found, for the app's own code to run.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLink;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

public class StreetViewPanorama {

    public interface OnStreetViewPanoramaChangeListener {
        void onStreetViewPanoramaChange(StreetViewPanoramaLocation location);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LatLng position;
    private OnStreetViewPanoramaChangeListener changeListener;

    StreetViewPanorama() {
    }

    /** As on a device, the change listener hears of the new location later, on the main thread. */
    public void setPosition(LatLng position) {
        this.position = position;
        handler.post(() -> {
            if (changeListener != null) changeListener.onStreetViewPanoramaChange(getLocation());
        });
    }

    /** The position last set, or null (also lets Kotlin write panorama.position = ...). */
    public LatLng getPosition() {
        return position;
    }

    /** A panorama stands exactly at the position set, linked to no neighbours; null before any position. */
    public StreetViewPanoramaLocation getLocation() {
        return position == null ? null : new StreetViewPanoramaLocation(new StreetViewPanoramaLink[0], position);
    }

    public void setOnStreetViewPanoramaChangeListener(OnStreetViewPanoramaChangeListener listener) {
        changeListener = listener;
    }

    /** Turns the view; the stand-in draws nothing, so there is nothing to turn. */
    public void animateTo(StreetViewPanoramaCamera camera, long duration) {
    }
}
