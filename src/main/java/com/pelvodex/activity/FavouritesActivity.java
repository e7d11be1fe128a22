/*
 * Lists the user's saved favourites from OldMyApp.getFavs and, when opened with a type extra, acts
 * as a picker for the journey planner. onCreate copies the planner's state from the intent extras
 * into fields, and loadAdapters builds the list. When type is above -1, tapping an item writes
 * that favourite into the from or to fields and returns every field in a RESULT_OK intent before
 * finishing. onResume rebuilds the list so changes to favourites made elsewhere show on return.
 */
package com.pelvodex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvodex.adapters.FavouriteAdapter;
import com.pelvodex.globals.OldMyApp;

import java.util.ArrayList;

import objects.Favourite;

public class FavouritesActivity extends Activity

    {
        private Activity act;
        private Context context;
        private TextView header_text, instructions;
        private String back_text;
        private Button back, near_me;
        private int lang_id;
        private ListView list;
        private FavouriteAdapter adapter;
        private RelativeLayout container_overall;
        private SharedPreferences shared_preferences;
        private ArrayList<Favourite> favs = new ArrayList<Favourite>();
        private boolean selects = false;
        /**
         * A type of -1 means plain browsing with no item clicks; 1 makes a tap fill the origin,
         * and any other non-negative value fills the destination. depart stays 1 when that extra
         * is absent.
         */
        private int type = -1, depart = 1;
        /**
         * These journey fields are only carried through: they are read from the extras and written
         * back unchanged into the result, apart from the endpoint that a tap replaces.
         */
        private String display_time = null, api_time = null, transport = null, from_location, to_location;
        private double from_lat, from_lng, to_lat, to_lng;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            context = this;
            act = this;
            setContentView(R.layout.activity_favourites);
            shared_preferences = getBaseContext().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
            lang_id = shared_preferences.getInt("lang_id", 0);

            header_text = (TextView) findViewById(R.id.header_text);
            header_text.setText("Favourites");
            OldMyApp.createFont(getBaseContext(), header_text, "gorditamedium-webfont.ttf");

            back = (Button) findViewById(R.id.back);

            list = (ListView) findViewById(R.id.lv);
            container_overall = (RelativeLayout) findViewById(R.id.container_overall);
            container_overall.setBackgroundColor(Color.parseColor("#ffffff"));

            instructions = (TextView) findViewById(R.id.instructions);
            if (lang_id == 1) {
                instructions.setText(getResources().getString(R.string.instructions_en));
                back_text = getResources().getString(R.string.back_eng);
            } else {
                instructions.setText(getResources().getString(R.string.instructions_cy));
                back_text = getResources().getString(R.string.back_cy);
            }
            back.setText(back_text);
            // Without extras, type stays -1 and the screen is only a list.
            if (getIntent().getExtras() != null) {
                if (getIntent().getExtras().containsKey("title")) {

                    String title = getIntent().getExtras().getString("title");
                    header_text.setText(title);
                    // When both title and type are given, type is checked afterwards, so the
                    // instructions end up hidden.
                    instructions.setVisibility(View.VISIBLE);
                }
                if (getIntent().getExtras().containsKey("type")) {
                    type = getIntent().getExtras().getInt("type");
                    instructions.setVisibility(View.GONE);
                }
                if (getIntent().getExtras().containsKey("depart")) {
                    depart = getIntent().getExtras().getInt("depart");

                }

                if (getIntent().getExtras().containsKey("display_time")) {
                    display_time = getIntent().getExtras().getString("display_time");
                }

                if (getIntent().getExtras().containsKey("api_time")) {
                    api_time = getIntent().getExtras().getString("api_time");
                }

                if (getIntent().getExtras().containsKey("transport")) {
                    transport = getIntent().getExtras().getString("transport");
                }


                if (getIntent().getExtras().containsKey("from_lat")) {
                    from_lat = getIntent().getExtras().getDouble("from_lat");

                }
                if (getIntent().getExtras().containsKey("from_lng")) {
                    from_lng = getIntent().getExtras().getDouble("from_lng");

                }
                if (getIntent().getExtras().containsKey("from_location")) {
                    from_location = getIntent().getExtras().getString("from_location");
                }


                if (getIntent().getExtras().containsKey("to_lat")) {
                    to_lat = getIntent().getExtras().getDouble("to_lat");

                }
                if (getIntent().getExtras().containsKey("to_lng")) {
                    to_lng = getIntent().getExtras().getDouble("to_lng");

                }
                if (getIntent().getExtras().containsKey("to_location")) {
                    to_location = getIntent().getExtras().getString("to_location");
                }

            } else {
                type = -1;
            }

            back.setOnClickListener(view -> {
                OldMyApp.FluryEvent(context,"Favourites - Back","Favourites - Back");
                // Back finishes without calling setResult, so the caller gets the default
                // cancelled result.
                finish();
            });

            loadAdapters();

        }

        public void loadAdapters() {

            // Each call reads the favourites again through OldMyApp.getFavs rather than using the
            // favs field, so the list matches what is stored at that moment.
            adapter = new FavouriteAdapter(act, context, OldMyApp.getFavs(context), selects,type);
            list.setAdapter(adapter);
            if (type > -1) {
                // The click listener is set only in picker mode; with type -1 a tap does nothing
                // here.
                list.setOnItemClickListener((AdapterView<?> adapterView, final View views, final int pos, long id) ->

                {
                    Intent jp = new Intent(FavouritesActivity.this, JourneyPlannerActivity.class);
                    Favourite favourite = (Favourite) adapter.getItem(pos);

                    // Example: opened with type 1, a tap overwrites from_lat, from_lng and
                    // from_location and leaves the to fields as received; with type 0 the to
                    // fields change instead.
                    if (type == 1) {
                        from_lat = favourite.getLat();
                        from_lng = favourite.getLon();
                        from_location = favourite.getLocation_name();
                    } else {
                        to_lat = favourite.getLat();
                        to_lng = favourite.getLon();
                        to_location = favourite.getLocation_name();
                    }

                    jp.putExtra("type", type);
                    jp.putExtra("depart", depart);
                    jp.putExtra("display_time", display_time);
                    jp.putExtra("api_time", api_time);
                    jp.putExtra("transport", transport);
                    jp.putExtra("from_lat", from_lat);
                    jp.putExtra("from_lng", from_lng);
                    jp.putExtra("from_location", from_location);
                    jp.putExtra("to_lat", to_lat);
                    jp.putExtra("to_lng", to_lng);
                    jp.putExtra("to_location", to_location);
                    // The intent is not started but returned as result data, so the caller reads
                    // all these extras from it.
                    setResult(RESULT_OK, jp);
                    finish();
                });

            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // Reloads the list each time the screen comes back to the foreground; on first start
            // this runs after the call at the end of onCreate.
            loadAdapters();


        }
    }
