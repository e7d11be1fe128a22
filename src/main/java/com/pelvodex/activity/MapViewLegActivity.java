/*
 * Draws one journey leg on a map from the Polylines extra, a list of "lat,lng" pairs separated by
 * semicolons, with a marker at the first and last points. onCreate splits the string and asks for
 * the map. onMapReady sets a wide starting view; when points exist, it waits for the first camera
 * change, and then mapLoadData draws the line and fits the camera to it. Tapping a marker swaps
 * the map area for a street view fragment at that point, which the static sv flag tracks. Back,
 * from the button or the device, pops that fragment and restores the map before it would finish
 * the screen.
 */
package com.pelvodex.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.pelvodex.fragements.StreetViewFragment;

import java.util.ArrayList;
import java.util.Iterator;

public class MapViewLegActivity extends FragmentActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {
    /**
     * Parsed from a string resource in onCreate and used as the pixel padding when the camera fits
     * the leg.
     */
    private static int map_padding;
    /**
     * True while street view is showing. Because it is static, it is shared across instances of
     * this screen.
     */
    public static boolean sv;
    private Button back;
    private Context context;
    private FragmentManager fragMan;
    private TextView header_text;
    private String header_text_txt;
    private int lang_id;
    private Polyline line;
    private GoogleMap map;
    private SupportMapFragment mapfrag;
    private Button near_me;
    private String[] polys;
    private SharedPreferences shared_preferences;
    private String Polylines = null;
    private String back_text = "";
    /**
     * Static so the Back handlers can switch their visibility; each onCreate reassigns them.
     */
    public static RelativeLayout map_area = null;
    public static RelativeLayout main = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_leg);
        this.context = this;
        // Set here, not only on a marker tap: sv is static and a recreated screen can come back
        // with street view showing, so Back needs the manager at once.
        this.fragMan = getSupportFragmentManager();
        this.shared_preferences = getBaseContext().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        this.lang_id = this.shared_preferences.getInt("lang_id", 0);
        this.near_me = (Button) findViewById(R.id.near_me);
        this.near_me.setVisibility(View.GONE);
        this.back = (Button) findViewById(R.id.back);
        this.header_text = (TextView) findViewById(R.id.header_text);
        map_area = (RelativeLayout) findViewById(R.id.map_area);
        main = (RelativeLayout) findViewById(R.id.main);
        // parseInt throws NumberFormatException if the resource is not a plain integer.
        map_padding = Integer.parseInt(getResources().getString(R.string.map_padding));
        if (this.lang_id == 1) {
            this.header_text_txt = getResources().getString(R.string.view_leg_eng);
        } else {
            this.header_text_txt = getResources().getString(R.string.view_leg_cy);
        }
        this.header_text.setText(this.header_text_txt);
        if (this.lang_id == 1) {
            this.back_text = getResources().getString(R.string.back_eng);
        } else {
            this.back_text = getResources().getString(R.string.back_cy);
        }
        this.back.setText(this.back_text);
        this.back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MapViewLegActivity.sv) {
                    MapViewLegActivity.this.fragMan.popBackStack();
                    MapViewLegActivity.sv = false;
                    MapViewLegActivity.map_area.setVisibility(View.VISIBLE);
                    MapViewLegActivity.main.setVisibility(View.GONE);
                    return;
                }
                MapViewLegActivity.this.finish();
            }
        });
        this.mapfrag = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        this.mapfrag.getMapAsync(this);
        // Without this extra, polys stays null, onMapReady sets no draw listener, and no leg is
        // drawn.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("Polylines")) {
            this.Polylines = getIntent().getExtras().getString("Polylines");
            if (this.Polylines != null) {
                // For example, "51.5,-3.1;51.6,-3.2" gives two entries, and each is split again on
                // its comma in mapLoadData.
                this.polys = this.Polylines.split(";");
            }
        }
    }

    /**
     * Precondition: map and polys are set, which holds when it is called from the camera listener.
     * Each entry must start with a parsable latitude and longitude, or parseDouble throws.
     */
    public void mapLoadData() {
        ArrayList<LatLng> latLngList = new ArrayList<>();
        if (this.polys.length > 0) {
            // The zIndex of 30 draws the line above overlays that have a lower zIndex.
            PolylineOptions layer = new PolylineOptions().width(13.0f).color(Color.BLUE).zIndex(30.0f).geodesic(true);
            int i = 0;
            for (String point : this.polys) {
                String[] parts = point.split(",");
                Double lat = Double.valueOf(Double.parseDouble(parts[0]));
                Double lng = Double.valueOf(Double.parseDouble(parts[1]));
                LatLng posnew = new LatLng(lat.doubleValue(), lng.doubleValue());
                layer.add(posnew);
                latLngList.add(posnew);
                // With a single point, both markers go on it: i is 0 at this check and equals the
                // length after the increment.
                if (i == 0) {
                    MarkerOptions marker = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.standard_marker)).position(posnew);
                    this.map.addMarker(marker);
                }
                i++;
                if (this.polys.length == i) {
                    MarkerOptions marker2 = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.standard_marker)).position(posnew);
                    this.map.addMarker(marker2);
                }
            }
            this.line = this.map.addPolyline(layer);
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            Iterator<LatLng> it = latLngList.iterator();
            while (it.hasNext()) {
                builder.include(it.next());
            }
            // Fits the camera to the whole leg, with map_padding pixels around it. The camera
            // jumps first and then animates the same update.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), map_padding);
            this.map.moveCamera(cu);
            this.map.animateCamera(cu);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        this.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        this.map.getUiSettings().setMapToolbarEnabled(false);
        if (this.polys != null) {
            // draw the leg once the first camera change has happened, then stop listening
            this.map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition position) {
                    MapViewLegActivity.this.mapLoadData();
                    MapViewLegActivity.this.map.setOnCameraChangeListener(null);
                }
            });
        }
        this.map.setOnMarkerClickListener(this);
        // Starting view at zoom 7, which holds until mapLoadData fits the camera to the leg.
        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(52.407111d, -3.0596929d), 7.0f);
        this.map.moveCamera(cu);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        map_area.setVisibility(View.GONE);
        main.setVisibility(View.VISIBLE);
        sv = true;
        this.fragMan = getSupportFragmentManager();
        LatLng latlng = marker.getPosition();
        FragmentTransaction transaction = this.fragMan.beginTransaction();
        // Being on the back stack lets popBackStack in either Back handler remove the street view
        // fragment.
        transaction.addToBackStack("FRAGMENT_STREET_VIEW");
        transaction.replace(R.id.main, StreetViewFragment.newInstance(latlng));
        transaction.commit();
        return false;
    }

    @Override
    public void onBackPressed() {
        if (sv) {
            this.fragMan.popBackStack();
            sv = false;
            map_area.setVisibility(View.VISIBLE);
            main.setVisibility(View.GONE);
            return;
        }
        finish();
    }
}
