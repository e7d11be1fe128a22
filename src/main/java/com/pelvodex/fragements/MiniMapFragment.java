/*
 * Draws a journey's legs on an embedded map. Each Leg's polyline string is parsed into points, the
 * first and last point of every leg get a marker, and all points are joined into one blue line.
 * The legs, map, point lists and padding are static fields, so they are shared across instances.
 * Once the map is ready, initMap clears the point lists, draws the journey, and on the first
 * camera change fits the view around the marker points. Tapping a marker puts a StreetViewFragment
 * for that position into map_container and adds the change to the back stack.
 */
package com.pelvodex.fragements;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.StreetViewPanoramaView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.pelvodex.activity.JourneyPlannerDetailsActivity;
import com.pelvodex.activity.R;

import java.util.ArrayList;

import objects.JourneyPlannerData;
import objects.Leg;

public class MiniMapFragment extends SupportMapFragment implements GoogleMap.OnMarkerClickListener {

    private static Polyline line;
    private static JourneyPlannerData jpl;
    private static ArrayList<LatLng> latLngList = new ArrayList<LatLng>();
    private static ArrayList<LatLng> poly_lines = new ArrayList<LatLng>();
    /**
     * Only replaced when newInstance gets a non-null list; a null argument leaves the previous
     * legs in place.
     */
    private static ArrayList<Leg> Items;

    private static GoogleMap map;
    private static int map_padding = 0;
    private View v;
    private StreetViewPanoramaView svpView;
    private LatLng mPosFija;
    private FragmentManager fragMan;
    private JourneyPlannerDetailsActivity jpd;

    public static MiniMapFragment newInstance(ArrayList<Leg> itemList) {
        MiniMapFragment fragList = new MiniMapFragment();

        if (itemList != null) {
            Items = itemList;

        }
        return fragList;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        jpd = (JourneyPlannerDetailsActivity) getActivity();
        // initMap needs the map, so it runs only inside this callback, after map has been
        // assigned.
        getMapAsync(googleMap -> { map = googleMap; initMap(); });
        return v;
    }

    public void loadData() {
    }

    private boolean checkStreetViewExists(LatLng ll) {
        return false;
    }

    /**
     * Expects "lat,lng" pairs separated by ';'. For example, "51.5,-3.2;51.6,-3.1;51.7,-3.0" adds
     * all three points to poly_lines and only the first and last to latLngList. Points already
     * present are skipped, so an end point shared by consecutive legs is stored once. An entry
     * without a comma or with a non-numeric part throws.
     */
    private void convertPolyLines(String Polylines) {
        String[] list = Polylines.split(";");
        if (list.length > 0) {
            int i = 0;
            for (String btm_lt_lng : list) {
                String[] indLatlng = btm_lt_lng.split(",");
                Double lat = Double.parseDouble(indLatlng[0]);
                Double lng = Double.parseDouble(indLatlng[1]);

                LatLng leg = new LatLng(lat, lng);

                //add legs to list
                if (!poly_lines.contains(leg)) {
                    poly_lines.add(leg);
                }

                // i is 0 only for the first pair; after the increment below it equals the length
                // only for the last pair. A one-point leg meets both tests, and contains keeps it
                // from being added twice.
                if (i == 0) {
                    //add just LatLngList
                    if (!latLngList.contains(leg)) latLngList.add(leg);
                }
                i++;
                if (list.length == i) {
                    //add just LatLngList
                    if (!latLngList.contains(leg)) latLngList.add(leg);
                }

            }
        }


    }

    private void initMap() {

        // Fresh lists, so a second initMap does not add its points to those left from an earlier
        // run.
        latLngList = new ArrayList<LatLng>();
        poly_lines = new ArrayList<LatLng>();

        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        map.getUiSettings().setMapToolbarEnabled(false);
        // A fixed starting view at zoom 7, shown until the camera listener below fits the journey.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(52.407111, -3.0596929), 7));

        // The padding comes from a string resource parsed as an int, so that resource must hold a
        // whole number.
        map_padding = Integer.parseInt(getActivity().getBaseContext().getResources().getString(R.string.map_padding));

        if (Items != null) {
            for (Leg leg : Items) {
                convertPolyLines(leg.getPolyline());
            }


            for (LatLng coord : latLngList) {


                // bus stop pic
                MarkerOptions options = new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.standard_marker))
                        .position(coord);
                map.addMarker(options);

            }


            // A zIndex of 30 draws the line above overlays with a lower zIndex, and geodesic makes
            // each segment follow the earth's curvature.
            PolylineOptions options = new PolylineOptions().width(13).color(Color.BLUE).zIndex(30).geodesic(true);
            for (LatLng coord : poly_lines) {
                options.add(coord);
            }
            line = map.addPolyline(options);


        }


        // Runs once: it fits the camera around the marker points and then removes itself, so the
        // user's later pans and zooms are not undone. If latLngList is empty, for example when
        // Items is null, LatLngBounds.Builder.build throws.
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {


                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (LatLng item : latLngList) {
                    builder.include(item);
                }
                LatLngBounds bounds = builder.build();

                CameraUpdate center = CameraUpdateFactory.newLatLngBounds(bounds, map_padding);
                // The move jumps straight to the bounds; the animation that follows targets the
                // same bounds.
                map.moveCamera(center);
                map.animateCamera(center);
                map.setOnCameraChangeListener(null);
            }
        });


        map.setOnMarkerClickListener(this);

    }

    /**
     * Sets the static sv flag on JourneyPlannerDetailsActivity before showing street view.
     * Returning false also lets the map run its default marker handling.
     */
    public boolean onMarkerClick(final Marker marker) {

        JourneyPlannerDetailsActivity.sv = true;
        fragMan = getActivity().getSupportFragmentManager();
        LatLng position = marker.getPosition();

        FragmentTransaction ft = fragMan.beginTransaction();
        ft.addToBackStack("FRAGMENT_STREET_VIEW");
        ft.replace(R.id.map_container, StreetViewFragment.newInstance(position));
        ft.commit();


        return false;
    }
}
