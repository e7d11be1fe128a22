/*
 * Shows the street-level panorama at a position passed in through newInstance and turns the camera
 * to face that position. The position is kept in a static field before the fragment is created, so
 * the latest newInstance call decides what every instance shows. Each time the panorama location
 * changes, the bearing from the panorama's own location to the target is computed and the camera
 * animates toward it. When no panorama is found, an ErrorDialog is shown and the host activity's
 * sv flag is reset; the host is recognized by class name among three known activities.
 */
package com.pelvodex.fragements;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.pelvodex.activity.BusStopsActivity;
import com.pelvodex.activity.ErrorDialog;
import com.pelvodex.activity.JourneyPlannerDetailsActivity;
import com.pelvodex.activity.MapViewLegActivity;
import com.pelvodex.activity.R;
import com.pelvodex.globals.OldMyApp;

public class StreetViewFragment extends SupportStreetViewPanoramaFragment implements StreetViewPanorama.OnStreetViewPanoramaChangeListener {
    private static LatLng position;
    private static GoogleMap map;
    private SharedPreferences shared_preferences;
    private int lang_id;
    private String street_view_not = "";
    private String activity_name;

    public static final StreetViewFragment newInstance(LatLng latLng) {
        StreetViewFragment streetViewFrag = new StreetViewFragment();
        // Static, so the position is shared by every instance and read later in the panorama
        // callbacks.
        position = latLng;

        return streetViewFrag;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {

        View v = super.onCreateView(inflater, container, savedInstance);
        // The change listener is registered before setPosition, so the location change that
        // setPosition triggers reaches onStreetViewPanoramaChange.
        getStreetViewPanoramaAsync(panorama -> { panorama.setOnStreetViewPanoramaChangeListener(this); panorama.setPosition(position); });
        // Saved so SetToastErrorMessage can tell which host activity it is in without checking
        // instanceof.
        activity_name = getActivity().getClass().getName();
        // Reports an event through OldMyApp.FluryEvent every time the view is created.
        OldMyApp.FluryEvent(getActivity().getBaseContext(), "Street View - Viewed", "Street View - Viewed");
        shared_preferences = getActivity().getBaseContext().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        lang_id = shared_preferences.getInt("lang_id", 0);

        if (lang_id == 1) {
            street_view_not = getActivity().getResources().getString(R.string.street_view_not_available_cy);
        } else {
            street_view_not = getActivity().getResources().getString(R.string.street_view_not_available_eng);
        }


        return v;
    }

    /**
     * Location.bearingTo returns degrees east of true north, from -180 to 180. For example, a
     * target due east of the start gives about 90.
     */
    private float getBearing(double latFrom, double lngFrom, double latTo, double lngTo) {

        Location locStart = new Location("startlocation");
        locStart.setLatitude(latFrom);
        locStart.setLongitude(lngFrom);
        Location locEnd = new Location("endlocation");
        locEnd.setLatitude(latTo);
        locEnd.setLongitude(lngTo);

        return locStart.bearingTo(locEnd);
    }

    public void SetToastErrorMessage(final String Error) {
        // Dialogs and views must be touched on the UI thread; runOnUiThread runs the block at once
        // if the caller is already on that thread.
        getActivity().runOnUiThread(() -> {


            ErrorDialog main_dailog = new ErrorDialog(getActivity(), Error);

            main_dailog.setCancelable(false);
            main_dailog.kill_fragemnt = true;
            main_dailog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            main_dailog.show();


            // Compares full class names ignoring case. A host that is none of the three listed
            // activities gets the dialog but no flag or visibility change.
            if (activity_name.equalsIgnoreCase(JourneyPlannerDetailsActivity.class.getName())) {

                JourneyPlannerDetailsActivity activity = (JourneyPlannerDetailsActivity) getActivity();
                activity.sv = false;
            } else if (activity_name.equalsIgnoreCase(MapViewLegActivity.class.getName())) {

                MapViewLegActivity activity = (MapViewLegActivity) getActivity();
                // For this host, the map area is shown again and main is hidden, along with the sv
                // reset.
                activity.map_area.setVisibility(View.VISIBLE);
                activity.main.setVisibility(View.GONE);
                activity.sv = false;


            } else if (activity_name.equalsIgnoreCase(BusStopsActivity.class.getName())) {
                BusStopsActivity activity = (BusStopsActivity) getActivity();
                activity.sv = false;
            }


        });

    }

    @Override
    public void onStreetViewPanoramaChange(StreetViewPanoramaLocation streetViewPanoramaLocation) {
        // A null location means no panorama exists near the requested position.
        if (streetViewPanoramaLocation != null) {

            float heading = getBearing(streetViewPanoramaLocation.position.latitude, streetViewPanoramaLocation.position.longitude, position.latitude, position.longitude);


            // Only the bearing is set; tilt and zoom keep the builder's defaults.
            StreetViewPanoramaCamera cam = new StreetViewPanoramaCamera.Builder().bearing(heading).build();
            // Animates to the new heading over 1000 milliseconds.
            getStreetViewPanoramaAsync(panorama -> panorama.animateTo(cam, 1000));
        } else {
            SetToastErrorMessage("Street view is not available at this stop");
        }

    }
}
