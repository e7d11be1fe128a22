/*
 * Shows a map with two fixed markers, each with a title, and shows a toast with a marker's title
 * when its info window is tapped. onCreate places a map fragment over the content view and asks
 * for its map. onMapReady then adds both markers and centres the camera at zoom 10 on the second
 * marker's point.
 */
package com.pelvodex.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelvodex.http.SilverRailApi;

import java.util.ArrayList;
import java.util.Iterator;

public class MapActivity extends FragmentActivity implements OnMapReadyCallback {
    private SilverRailApi sapi;
    private Toast toast = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // The layout holds no map, so a map fragment is laid over it (once; a recreated screen
        // gets it back) and asked for its map.
        SupportMapFragment mapfrag = (SupportMapFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (mapfrag == null) {
            mapfrag = new SupportMapFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, mapfrag).commit();
        }
        mapfrag.getMapAsync(this);
        this.sapi = new SilverRailApi(getBaseContext());
        new Thread() {
            @Override
            public void run() {
            }
        }.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.splash, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is reported as handled and does nothing else.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fits the camera to the box around every given point, with no padding. moveCamera jumps there
     * and animateCamera then runs the same update. An empty list makes build() throw
     * IllegalStateException.
     */
    private static void zoomToCoverAllMarkers(ArrayList<LatLng> latLngList, GoogleMap googleMap) {
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        Iterator<LatLng> it = latLngList.iterator();
        while (it.hasNext()) {
            boundsBuilder.include(it.next());
        }
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 0);
        googleMap.moveCamera(cu);
        googleMap.animateCamera(cu);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        ArrayList<LatLng> markers = new ArrayList<>();
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // anchor(0, 1) pins the icon's bottom-left corner to the position, instead of the default
        // bottom centre.
        MarkerOptions marker = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.standard_marker)).anchor(0.0f, 1.0f).title("Office").position(new LatLng(51.466274d, -3.165946d));
        markers.add(new LatLng(51.466274d, -3.165946d));
        builder.include(new LatLng(51.466274d, -3.165946d));
        googleMap.addMarker(marker);
        MarkerOptions marker2 = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.standard_marker)).anchor(0.0f, 1.0f).title("Home").position(new LatLng(51.528301d, -3.20859d));
        markers.add(new LatLng(51.528301d, -3.20859d));
        builder.include(new LatLng(51.528301d, -3.20859d));
        googleMap.addMarker(marker2);
        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker clicked) {
                // Kept in a field, so each tap replaces the reference to the last toast shown.
                MapActivity.this.toast = Toast.makeText(MapActivity.this.getBaseContext(), clicked.getTitle(), Toast.LENGTH_SHORT);
                MapActivity.this.toast.show();
            }
        });
        Log.d("bounds", "b" + builder.build().toString());
        // The camera centres on one point at a fixed zoom; it does not fit both markers.
        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(51.528301d, -3.20859d), 10.0f);
        googleMap.moveCamera(cu);
    }
}
