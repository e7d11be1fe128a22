/*
 * Shows live departures for one bus stop, identified by the stopuid extra, with controls to
 * favourite the stop, open a street view of it and plan a journey starting there. onCreate reads
 * the stop extras and the language setting, wires the buttons, then starts a load through
 * loaddata, which runs loader id 120 with an AppLoaders instance built in onCreateLoader.
 * onLoadFinished receives the departures list and either swaps in a new DepartureAdapter and
 * stamps the update time, or shows an ErrorDialog when the list is empty. Pull to refresh calls
 * loaddata again, and the sv flag, shared by the street view and Back handlers, tracks whether the
 * street view fragment covers the main container.
 */
package com.pelvodex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.model.LatLng;
import com.pelvodex.adapters.DepartureAdapter;
import com.pelvodex.fragements.StreetViewFragment;
import com.pelvodex.globals.OldMyApp;
import com.pelvodex.http.SilverRailApi;
import com.pelvodex.loader.AppLoaders;

import java.util.ArrayList;

import objects.DepartureDetail;

public class BusStopsActivity extends FragmentActivity implements
        SwipeRefreshLayout.OnRefreshListener, LoaderManager.LoaderCallbacks

{
    /**
     * Set from OldMyApp.Fav in onCreate and again after each favourite tap; it chooses the
     * favourite button's background colour and the analytics event sent on a tap.
     */
    private boolean is_favourite;
    //====================================Globals==========================================//
    private ArrayList<DepartureDetail> data = new ArrayList<DepartureDetail>(); //departures shown in the list
    private DepartureAdapter adapter = null; //adapter for the departures list
    private SwipeRefreshLayout mSwipeRefreshLayouts; //slide to update
    private ListView lv;
    private SilverRailApi sapi;
    private RelativeLayout loader, footer, main;
    private Button back, near_me, favourite;
    private TextView header, footer_text, last_updated, street_view;
    private SharedPreferences shared_preferences;
    /**
     * Loader id used by every loaddata call, so a refresh restarts the same loader rather than
     * adding another.
     */
    public int id = 120;
    public LoaderManager manager;
    public Bundle args;
    private SharedPreferences.Editor shared_preferences_editor;
    private Loader loader_dep = null;
    private Activity act;
    private BusStopsActivity _this;
    private Context context;
    private int lang_id = 1;
    private String name, location_name, lon_lat, stopuid, fav_text = "", back_text = "", footer_tx = "";
    private double lat, lon;
    private Drawable img;
    private String location_name_extra;
    /**
     * True while the street view fragment opened from this screen is showing; the Back button
     * handler reads it and clears it.
     */
    public boolean sv = false;
    private FragmentManager fragMan;
    private String last_updated_tx;
    private String no_bus_stops="";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_stop);
        // The launching intent must carry extras, because getExtras() is used at once to read
        // stopuid, location_name, location_extra, lat and lon.
        Bundle extras = getIntent().getExtras();
        fragMan = getSupportFragmentManager();
        OldMyApp.internetNotAvailable(BusStopsActivity.this, getBaseContext());

        stopuid = extras.getString("stopuid");
        location_name = extras.getString("location_name");
        location_name_extra = extras.getString("location_extra");
        lat = extras.getDouble("lat");
        lon = extras.getDouble("lon");

        context = getApplicationContext();

        shared_preferences = getBaseContext().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        // A lang_id of 1 selects the _eng strings below; any other value, including 0 when the
        // setting was never stored, selects the _cy strings.
        lang_id = shared_preferences.getInt("lang_id", 0);

        sapi = new SilverRailApi(getBaseContext());

        header = (TextView) findViewById(R.id.header_text);
        OldMyApp.createFont(getBaseContext(), header, "gorditamedium-webfont.ttf");

        near_me = (Button) findViewById(R.id.near_me);
        near_me.setVisibility(View.GONE);
        footer = (RelativeLayout) findViewById(R.id.footer);

        footer_text = (TextView) findViewById(R.id.footer_text);

        OldMyApp.createFont(getBaseContext(), header, "gorditamedium-webfont.ttf");

        favourite = (Button) findViewById(R.id.favourite);
        favourite.setVisibility(View.VISIBLE);
        main = (RelativeLayout) findViewById(R.id.main);
        loader = (RelativeLayout) findViewById(R.id.loader);
        last_updated = (TextView) findViewById(R.id.last_updated);
        OldMyApp.createFont(getBaseContext(), last_updated, "gorditamedium-webfont.ttf");

        street_view = (TextView) findViewById(R.id.street_view);
        OldMyApp.createFont(getBaseContext(), street_view, "gorditamedium-webfont.ttf");
        // The final argument is false here and true in the favourite click handler; in both places
        // the returned boolean is taken as the stop's favourite state.
        is_favourite = OldMyApp.Fav(lat, lon, location_name,stopuid,context,false,location_name_extra);

        img = getBaseContext().getResources().getDrawable(R.drawable.fav_star);
        img.setBounds(0, 0, 0, 0);


        back = (Button) findViewById(R.id.back);


        if (lang_id == 1) {
            no_bus_stops=getResources().getString(R.string.error_nobustops_eng);
            fav_text = getResources().getString(R.string.favourite_eng);
            back_text = getResources().getString(R.string.back_eng);
            footer_tx = getResources().getString(R.string.plan_a_jounrey_eng);
            last_updated_tx = getResources().getString(R.string.last_updated_eng);
            street_view.setText("Street View");
        } else {
            no_bus_stops=getResources().getString(R.string.error_nobustops_cy);
            fav_text = getResources().getString(R.string.favourite_cy);
            back_text = getResources().getString(R.string.back_cy);
            footer_tx = getResources().getString(R.string.plan_a_jounrey_cy);
            last_updated_tx = getResources().getString(R.string.last_updated_cy);
            street_view.setText("golwg y stryd");
        }

        favourite.setText(fav_text);
        OldMyApp.createFont(getBaseContext(), street_view, "gorditamedium-webfont.ttf");
        back.setText(back_text);
        footer_text.setText(footer_tx);

        // One colour marks a favourite stop and the other a non-favourite; the click handler below
        // uses the same pair, so the button looks the same whichever path set it.
        if (is_favourite) {
            favourite.setBackgroundColor(Color.parseColor("#00BDAC"));
        } else {
            favourite.setBackgroundColor(Color.parseColor("#b62d40"));
        }


        street_view.setOnClickListener(view -> {
            OldMyApp.FluryEvent(context,"Bus Stop - Street View Viewed","Bus Stop - Street View Viewed");
            LatLng latLng = new LatLng(lat, lon);
            // The street view replaces whatever is in R.id.main and goes on the back stack, so
            // popping the stack restores the departures view; sv is then set so the header Back
            // button pops instead of finishing.
            FragmentTransaction transaction = fragMan.beginTransaction();
            transaction.addToBackStack("FRAGMENT_STREET_VIEW");
            transaction.replace(R.id.main,
                    StreetViewFragment.newInstance(latLng));
            transaction.commit();

            sv = true;
        });


        favourite.setOnClickListener(view -> {
            // Passing true here, where onCreate passes false, and the boolean that comes back
            // picks both the analytics event and the button colour.
            is_favourite = OldMyApp.Fav(lat, lon, location_name,stopuid,context,true,location_name_extra);
            if (is_favourite) {
                OldMyApp.FluryEvent(context,"Bus Stop - Favourite","Bus Stop - Favourite");
                favourite.setBackgroundColor(Color.parseColor("#00BDAC"));
            } else {
                OldMyApp.FluryEvent(context,"Bus Stop - Favourite Removed","Bus Stop - Favourite Removed");
                favourite.setBackgroundColor(Color.parseColor("#b62d40"));
            }


        });


        footer.setOnClickListener(view -> {
            OldMyApp.FluryEvent(context,"Bus Stop - Plan a journey from this stop",
                    "Bus Stop - Plan a journey from this stop");
            // Starts the journey planner with this stop as the origin, through from_lat, from_lng
            // and from_location, using request code 1.
            Intent jp = new Intent(this, JourneyPlannerActivity.class);
            jp.putExtra("from_lat",lat);
            jp.putExtra("from_lng",lon);
            jp.putExtra("from_location",location_name);
            startActivityForResult(jp, 1);
        });


        header.setText(location_name);
        OldMyApp.FluryEvent(context,"Bus Stop - Viewed","Bus Stop - Viewed");
        lv = (ListView) findViewById(R.id.listView1);
        act = this;
        _this = this;
        context = getApplicationContext();

        // sv decides what Back does. It is cleared after the pop, so a second press finishes the
        // activity; the system Back key pops street view without clearing it, so an empty back
        // stack also finishes.
        back.setOnClickListener(view -> {
            if (!sv || fragMan.getBackStackEntryCount() == 0) {
                OldMyApp.FluryEvent(context,"Bus Stop - Back","Bus Stop - Back");
                finish();
            } else {
                OldMyApp.FluryEvent(context,"Bus Stop - Street View Exited","Bus Stop - Street View Exited");
                fragMan.popBackStack();
                sv = false;
            }

        });

        mSwipeRefreshLayouts = (SwipeRefreshLayout) findViewById(R.id.container);
        mSwipeRefreshLayouts.setOnRefreshListener(this);
        mSwipeRefreshLayouts.setVisibility(View.VISIBLE);
        // The indicator is switched on before any load starts, and onLoadFinished switches it
        // off for a non-null response. When offline, no load is started here, so the empty list
        // is shown at once with the indicator off, and a pull to refresh tries again.
        mSwipeRefreshLayouts.setRefreshing(true);
        if(OldMyApp.isNetworkAvailable(getApplicationContext()))
        {
            loaddata();

        } else {
            main.setVisibility(View.VISIBLE);
            loader.setVisibility(View.GONE);
            mSwipeRefreshLayouts.setRefreshing(false);
        }


    }


    /**
     * Builds a fresh DepartureAdapter over the current data list on each call instead of updating
     * the old one, so each finished load replaces the list contents as a whole.
     */
    public void loadAdapters() {//loadadapter
        adapter = new DepartureAdapter(act, data);//create adapter
        lv.setAdapter(adapter);
    }

    /**
     * Runs the departures load for stopuid. initLoader is used only when no loader with this id
     * exists; after that restartLoader is needed, because initLoader would keep the existing
     * loader and its old args. forceLoad then starts the fetch even if the loader already holds a
     * result.
     */
    public void loaddata() {
        manager = getSupportLoaderManager();
        Loader loader = manager.getLoader(id);
        args = new Bundle();

        args.putString("function_type", "BusStops");
        // These two keys are the whole request that onCreateLoader hands to AppLoaders.
        args.putString("str_identifier", stopuid);

        if (loader == null) {

            loader_dep = manager.initLoader(id, args, this);

        } else {

            loader_dep = manager.restartLoader(id, args, this);
        }
        loader_dep.forceLoad();


    }


    /**
     * Shows the message in an ErrorDialog on the UI thread, so it can be called from any thread.
     * The dialog is not cancelable, so only its dismiss button closes it, and its window
     * background is transparent so only the dialog layout is drawn.
     */
    public void SetToastErrorMessage(final String Error) {

        runOnUiThread(() -> {
            ErrorDialog alarmDialogs = new ErrorDialog(act, Error);
            alarmDialogs.setCancelable(false);
            alarmDialogs.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
            alarmDialogs.show();

        });
    }


    @Override
    public void onRefresh() {
        OldMyApp.FluryEvent(context,"Bus Stop - times refreshed","Bus Stop - times refreshed");

        loaddata();
    }

    @Override
    public AppLoaders onCreateLoader(int id, Bundle args) {
        return new AppLoaders(context, args);
    }

    @Override
    public void onLoadFinished(Loader loader, Object response) {
        if (response != null) {
            main.setVisibility(View.VISIBLE);
            this.loader.setVisibility(View.GONE);

            // The loader is expected to deliver an ArrayList of DepartureDetail; the cast is
            // unchecked.
            data = (ArrayList<DepartureDetail>) response;

            // A non-empty list replaces the adapter and sets the last-updated line to
            // last_updated_tx plus the current time. An empty list leaves the previous adapter on
            // screen and shows the no-bus-stops dialog instead.
            if (data.size() > 0) {
                loadAdapters();
                last_updated.setText(last_updated_tx + " " + OldMyApp.getCurrentTime());
            } else {

                SetToastErrorMessage(no_bus_stops);
            }
            if (mSwipeRefreshLayouts != null)
                mSwipeRefreshLayouts.setRefreshing(false);

        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }
}
