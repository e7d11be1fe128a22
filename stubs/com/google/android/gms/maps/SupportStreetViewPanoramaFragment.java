// Stand-in for Google Play services' SupportStreetViewPanoramaFragment (not served here): a plain view holding a stand-in StreetViewPanorama, for the app's own code to run.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportStreetViewPanoramaFragment extends Fragment {
    private final List<OnStreetViewPanoramaReadyCallback> waiting = new ArrayList<>();
    private StreetViewPanorama panorama;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        panorama = new StreetViewPanorama();
        deliver();
        return new FrameLayout(inflater.getContext());
    }

    /** The callback gets the panorama on the main thread, posted once the fragment has its view. */
    public void getStreetViewPanoramaAsync(OnStreetViewPanoramaReadyCallback callback) {
        waiting.add(callback);
        if (panorama != null) deliver();
    }

    private void deliver() {
        new Handler(Looper.getMainLooper()).post(() -> {
            while (!waiting.isEmpty()) waiting.remove(0).onStreetViewPanoramaReady(panorama);
        });
    }
}
