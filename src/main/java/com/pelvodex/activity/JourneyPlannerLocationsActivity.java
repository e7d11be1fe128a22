/*
 * Lets the user pick a start point or a destination for the journey planner and hands the choice
 * back to the launching screen. It receives the planner's state as extras: times, transport and
 * both endpoints. One endpoint can be filled from the current GPS position, from a recent
 * location, or from a result returned by the search or favourites screens. The full state is then
 * returned with RESULT_OK and the screen finishes. type selects which endpoint is set: 1 writes
 * the from_* fields and any other value writes the to_* fields. Results from the child screens are
 * merged into these fields and relayed straight back to this screen's caller.
 */
package com.pelvodex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvodex.adapters.RecentAdapter;
import com.pelvodex.globals.GPSTrackerService;
import com.pelvodex.globals.OldMyApp;
import com.pelvodex.http.SilverRailApi;

import java.util.ArrayList;

import objects.Favourite;

public class JourneyPlannerLocationsActivity extends Activity {

	/**
	 * transport_type defaults to 0 and depart to 1 when the launching intent omits them.
	 */
	private int type, lang_id, depart = 1, transport_type = 0;

	private Button near_me, back;

	/**
	 * type_text is the prefix of every analytics event name on this screen; the default value has
	 * no trailing separator, while the title-based values set below end in " - ".
	 */
	private String back_text, search_text_text, current_location, recent_location,
			display_time = null, api_time = null, transport = null, from_location, to_location,
			fav_location, type_text = "Select Location Start Point";

	private String[] types;

	private TextView header_text, search_text, current_location_tv, to_location_tv, when_tv;

	private ListView recent_locations;

	private RelativeLayout to, from, how, when;

	private LinearLayout search_area;

	private double from_lat, from_lng, to_lat, to_lng;

	private RecentAdapter adapter;

	/**
	 * Recent locations are loaded from OldMyApp in onCreate; the list may be null or empty, and
	 * then no list is shown.
	 */
	private ArrayList<Favourite> rescent_locations = new ArrayList<Favourite>();

	private SilverRailApi sapi;

	private SharedPreferences shared_preferences;

	private Activity act;
	private Context context;

	private GPSTrackerService gps;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		context = this;

		act = this;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_journey_planner_location);

		rescent_locations = OldMyApp.getRecentLocations(context);

		shared_preferences = getBaseContext().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
		lang_id = shared_preferences.getInt("lang_id", 0);

		header_text = (TextView)findViewById(R.id.header_text);
		OldMyApp.createFont(context, header_text, "gorditamedium-webfont.ttf");

		search_area = (LinearLayout)findViewById(R.id.search_area);
		from = (RelativeLayout)findViewById(R.id.from);
		// The favourites row is hidden here; its click listener below still opens
		// FavouritesActivity if the row is ever shown.
		from.setVisibility(View.GONE);

		search_text = (TextView)findViewById(R.id.search_text);
		OldMyApp.createFont(context, search_text, "gorditaregular-webfont.ttf");

		back = (Button)findViewById(R.id.back);

		to = (RelativeLayout)findViewById(R.id.to);

		current_location_tv = (TextView)findViewById(R.id.current_location);
		OldMyApp.createFont(context, current_location_tv, "gorditamedium-webfont.ttf");
		
		to_location_tv = (TextView)findViewById(R.id.to_location);

		when_tv = (TextView)findViewById(R.id.when_tv);
		OldMyApp.createFont(context, when_tv, "gorditaregular-webfont.ttf");
		
		near_me = (Button)findViewById(R.id.near_me);
		near_me.setVisibility(View.GONE);
		
		recent_locations = (ListView)findViewById(R.id.recent_locations);

		if(lang_id == 1) {

			types = getResources().getStringArray(R.array.eng_menu);
			back_text = getResources().getString(R.string.back_eng);
			search_text_text = getResources().getString(R.string.eng_search);
			fav_location = getResources().getString(R.string.use_a_favourite_eng);
			current_location = getResources().getString(R.string.use_current_location_eng);
			recent_location = getResources().getString(R.string.recent_locations_eng);

		}else {

			types = getResources().getStringArray(R.array.cy_menu);
			back_text = getResources().getString(R.string.back_cy);
			search_text_text = getResources().getString(R.string.cy_search);
			fav_location = getResources().getString(R.string.use_a_favourite_cy);
			current_location = getResources().getString(R.string.use_current_location_cy);
			recent_location = getResources().getString(R.string.recent_locations_cy);
		}

		back.setText(back_text);
		search_text.setText(search_text_text);
		// The labels do not follow the view ids: the current_location view shows the favourite
		// text, and to_location shows the use-current-location text, which matches the to row's
		// nearMe action. when_tv heads the recent list.
		current_location_tv.setText(fav_location);
		to_location_tv.setText(current_location);
		when_tv.setText(recent_location);

		if(getIntent().getExtras() != null) {

			if(getIntent().getExtras().containsKey("title")) {
				String title = getIntent().getExtras().getString("title");
				header_text.setText(title);
				
				// Any title other than From, compared ignoring case, counts as the destination;
				// for example, title "from" produces events such as "Select Location Start Point -
				// Back".
				if(title.equalsIgnoreCase("From")) {
					type_text = "Select Location Start Point - ";
				} else {
					type_text = "Select Location Destination - ";
				}
			}

			if(getIntent().getExtras().containsKey("type")) {
				type = getIntent().getExtras().getInt("type");
			}

			if(getIntent().getExtras().containsKey("depart")) {
				depart = getIntent().getExtras().getInt("depart");
			}

			if(getIntent().getExtras().containsKey("display_time")) {
				display_time = getIntent().getExtras().getString("display_time");
			}

			if(getIntent().getExtras().containsKey("api_time")) {
				api_time = getIntent().getExtras().getString("api_time");
			}

			if(getIntent().getExtras().containsKey("transport")) {
				transport = getIntent().getExtras().getString("transport");
			}

			if(getIntent().getExtras().containsKey("from_lat")) {
				from_lat = getIntent().getExtras().getDouble("from_lat");
			}

			if(getIntent().getExtras().containsKey("from_lng")) {
				from_lng = getIntent().getExtras().getDouble("from_lng");
			}

			if(getIntent().getExtras().containsKey("from_location")) {
				from_location = getIntent().getExtras().getString("from_location");
			}

			if(getIntent().getExtras().containsKey("to_lat")) {
				to_lat = getIntent().getExtras().getDouble("to_lat");
			}

			if(getIntent().getExtras().containsKey("to_lng")) {
				to_lng = getIntent().getExtras().getDouble("to_lng");
			}

			if(getIntent().getExtras().containsKey("to_location")) {
				to_location = getIntent().getExtras().getString("to_location");
			}

			if(getIntent().getExtras().containsKey("transport_type")) {
				transport_type = getIntent().getExtras().getInt("transport_type");
			}
		}

		// Back closes without calling setResult, so the caller receives RESULT_CANCELED and no
		// location.
		back.setOnClickListener(v->{
			OldMyApp.FluryEvent(context, type_text + "Back", type_text + "Back");

			finish();

		});

		from.setOnClickListener(v->{

			// Forwards all twelve state extras, including transport_type, so the favourites screen
			// can hand back complete state; request code 1 is also used for the search screen and
			// onActivityResult does not check it.
			Intent it = new Intent(getBaseContext(), FavouritesActivity.class);
			it.putExtra("type", type);
			it.putExtra("depart", depart);
			it.putExtra("display_time", display_time);
			it.putExtra("api_time", api_time);
			it.putExtra("transport", transport);
			it.putExtra("from_lat", from_lat);
			it.putExtra("from_lng", from_lng);
			it.putExtra("from_location", from_location);
			it.putExtra("to_lat", to_lat);
			it.putExtra("to_lng", to_lng);
			it.putExtra("to_location", to_location);
			it.putExtra("transport_type", transport_type);

			startActivityForResult(it, 1);

		});

		// The to row triggers the use-current-location action rather than a destination picker.
		to.setOnClickListener(v->{
			OldMyApp.FluryEvent(context, type_text + "Current Location", type_text + "Current Location");

			nearMe();
		});

		search_area.setOnClickListener(v->{

			OldMyApp.FluryEvent(context, type_text + "Enter Your Location", type_text + "Enter Your Location");

			// Sends the same twelve extras as the favourites intent, so whatever the search screen
			// returns is merged in onActivityResult.
			Intent it = new Intent(getBaseContext(), LocationResultsActivity.class);
			it.putExtra("type", type);
			it.putExtra("depart", depart);
			it.putExtra("display_time", display_time);
			it.putExtra("api_time", api_time);
			it.putExtra("transport", transport);
			it.putExtra("from_lat", from_lat);
			it.putExtra("from_lng", from_lng);
			it.putExtra("from_location", from_location);
			it.putExtra("to_lat", to_lat);
			it.putExtra("to_lng", to_lng);
			it.putExtra("to_location", to_location);
			it.putExtra("transport_type", transport_type);

			startActivityForResult(it, 1);

		});

		// Runs after all extras have been read, so the adapter and the item clicks see the final
		// type.
		addRecentLocations();
	}

	/**
	 * Shows the recent list and its heading only when there is at least one recent location;
	 * otherwise it hides the heading and leaves the ListView without an adapter.
	 */
	private void addRecentLocations() {

		if(rescent_locations != null && rescent_locations.size() > 0) {

			when_tv.setVisibility(View.VISIBLE);

			adapter = new RecentAdapter(act, context, rescent_locations, true, type);
			recent_locations.setAdapter(adapter);
			recent_locations.setOnItemClickListener((parent, view, position, id)->{
				OldMyApp.FluryEvent(context, type_text + "Recent Location", type_text + "Recent Location");

				// This intent is passed only to setResult, so it carries extras back to the
				// caller; the JourneyPlannerActivity it names is not started here.
				Intent it = new Intent(this, JourneyPlannerActivity.class);

				Favourite f = (Favourite) adapter.getItem(position);

				// Writes the picked location into the endpoint being chosen; the other endpoint
				// keeps the values received at launch.
				if(type == 1) {
					from_lat = f.getLat();
					from_lng = f.getLon();
					from_location = f.getLocation_name();
				} else {
					to_lat = f.getLat();
					to_lng = f.getLon();
					to_location = f.getLocation_name();
				}

				// Returns the whole planner state, so the caller can rebuild its screen from this
				// one intent.
				it.putExtra("type", type);
				it.putExtra("depart", depart);
				it.putExtra("display_time", display_time);
				it.putExtra("api_time", api_time);
				it.putExtra("transport", transport);
				it.putExtra("from_lat", from_lat);
				it.putExtra("from_lng", from_lng);
				it.putExtra("from_location", from_location);
				it.putExtra("to_lat", to_lat);
				it.putExtra("to_lng", to_lng);
				it.putExtra("to_location", to_location);

				setResult(Activity.RESULT_OK, it);

				finish();
			});

		} else {
			when_tv.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds a GPSTrackerService and, if it can report a position, stores that position in the
	 * endpoint chosen by type with a localized current-location label and returns the full state.
	 * Otherwise it shows the GPS settings prompt and the screen stays open.
	 */
	public void nearMe(){
		gps = new GPSTrackerService (this);

		if(gps.canGetLocation()){

			if(type == 1){
				from_lat = gps.getLatitude();
				from_lng = gps.getLongitude();

				// The label follows lang_id like the rest of the screen: 1 gives the _eng string
				// and any other value gives the _cy string.
				if(lang_id == 1)
					from_location = getResources().getString(R.string.current_loc_eng);
				else
					from_location = getResources().getString(R.string.current_loc_cy);
			}else{
				to_lat = gps.getLatitude();
				to_lng = gps.getLongitude();

				if(lang_id == 1)
					to_location = getResources().getString(R.string.current_loc_eng);
				else
					to_location = getResources().getString(R.string.current_loc_cy);
			}

			Intent it = new Intent();
			it.putExtra("type", type);
			it.putExtra("depart", depart);
			it.putExtra("display_time", display_time);
			it.putExtra("api_time", api_time);
			it.putExtra("transport", transport);
			it.putExtra("from_lat", from_lat);
			it.putExtra("from_lng", from_lng);
			it.putExtra("from_location", from_location);
			it.putExtra("to_lat", to_lat);
			it.putExtra("to_lng", to_lng);
			it.putExtra("to_location", to_location);
			it.putExtra("transport_type", transport_type);

			setResult(Activity.RESULT_OK, it);

			finish();


		}else{
			gps.showSettingsAlert();
		}
	}

	/**
	 * Handles results from both the search and favourites screens in the same way, whatever the
	 * requestCode.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result is relayed; a cancelled child leaves this screen open for another
		// choice.
		if(resultCode == Activity.RESULT_OK) {

			// Each key present in the result overrides the current field, and absent keys keep the
			// values this screen already held.
			if(data.getExtras().containsKey("type")) {
				type = data.getExtras().getInt("type");
			}

			if(data.getExtras().containsKey("depart")) {
				depart = data.getExtras().getInt("depart");
			}

			if(data.getExtras().containsKey("display_time")) {
				display_time = data.getExtras().getString("display_time");
			}

			if(data.getExtras().containsKey("api_time")) {
				api_time = data.getExtras().getString("api_time");
			}

			if(data.getExtras().containsKey("transport")) {
				transport = data.getExtras().getString("transport");
			}

			if(data.getExtras().containsKey("from_lat")) {
				from_lat = data.getExtras().getDouble("from_lat");
			}

			if(data.getExtras().containsKey("from_lng")) {
				from_lng = data.getExtras().getDouble("from_lng");
			}

			if(data.getExtras().containsKey("from_location")) {
				from_location = data.getExtras().getString("from_location");
			}

			if(data.getExtras().containsKey("to_lat")) {
				to_lat = data.getExtras().getDouble("to_lat");
			}

			if(data.getExtras().containsKey("to_lng")) {
				to_lng = data.getExtras().getDouble("to_lng");
			}

			if(data.getExtras().containsKey("to_location")) {
				to_location = data.getExtras().getString("to_location");
			}

			// Relays the merged state to this screen's own caller and finishes, so a choice made
			// two screens deep reaches the launching screen in one step.
			Intent it = new Intent();
			it.putExtra("type", type);
			it.putExtra("depart", depart);
			it.putExtra("display_time", display_time);
			it.putExtra("api_time", api_time);
			it.putExtra("transport", transport);
			it.putExtra("from_lat", from_lat);
			it.putExtra("from_lng", from_lng);
			it.putExtra("from_location", from_location);
			it.putExtra("to_lat", to_lat);
			it.putExtra("to_lng", to_lng);
			it.putExtra("to_location", to_location);

			setResult(Activity.RESULT_OK, it);

			finish();
		}
	}
}
