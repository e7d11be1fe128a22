/*
 * Shows the legs of one journey from the cached journey-planner feed in a list, with a toggle that
 * swaps the list for a map fragment of the same legs. onCreate sets up localized labels, reads the
 * launch extras and calls loadData. loadData picks the journey by index and only then wires the
 * map button. The map button's text also records which view is showing: map_text means the list is
 * visible, and hide_text means the map is. The back button and onBackPressed read that text and
 * the shared static sv flag to decide whether to pop a fragment or close the screen.
 */
package com.pelvodex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelvodex.adapters.LegsAdapter;
import com.pelvodex.fragements.MiniMapFragment;
import com.pelvodex.globals.OldMyApp;
import com.pelvodex.http.SilverRailApi;

import java.util.ArrayList;

import objects.JourneyPlannerData;
import objects.Journeys;
import objects.Leg;

public class JourneyPlannerDetailsActivity extends FragmentActivity {

	/**
	 * jid is the index of the journey within the feed's journey list; it defaults to 0, the first
	 * journey.
	 */
	private int type = 0, jid = 0, depart = 1, lang_id;
	private String display_time = null, api_time = null, transport = null, 
					back_text, map_text, header_txt, from_location, to_location,
					hide_text;

	private TextView header_text;

	private Button near_me, back, map_icon;

	private double from_lat, from_lng, to_lat, to_lng;

	private ListView lv;

	private LegsAdapter adapter;

	/**
	 * Static, so it is shared by every instance of this activity; while it is true, back actions
	 * pop the top fragment and clear the flag instead of toggling the map or closing.
	 */
	public static boolean sv = false;

	private SilverRailApi sapi;

	private SharedPreferences shared_preferences;
	private SharedPreferences.Editor shared_preferences_editor;
	private ArrayList<Leg> legs = new ArrayList<Leg>();

	private FragmentManager fragMan;
	
	private Activity activity;
	
	private Context context;

	private RelativeLayout list, map_container;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_journey_planner_details);

		// A lang_id of 1 selects the _eng strings below; any other value, including the default 0
		// when the key is unset, selects the _cy strings.
		shared_preferences = getBaseContext().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
		lang_id = shared_preferences.getInt("lang_id", 0);

		shared_preferences_editor = shared_preferences.edit();
		// commit() writes the flag synchronously before continuing, rather than queueing it as
		// apply() would.
		shared_preferences_editor.putInt("view_survey_2016", 1);
		shared_preferences_editor.commit();

		fragMan = getSupportFragmentManager();
		
		activity = this;
		
		context = this;

		sapi = new SilverRailApi(getApplicationContext());

		map_icon = (Button)findViewById(R.id.map_icon);

		list = (RelativeLayout)findViewById(R.id.list);

		map_container = (RelativeLayout)findViewById(R.id.map_container);

		lv = (ListView)findViewById(R.id.lv);

		header_text = (TextView)findViewById(R.id.header_text);
		OldMyApp.createFont(context, header_text, "gorditamedium-webfont.ttf");

		near_me = (Button)findViewById(R.id.near_me);
		near_me.setVisibility(View.GONE);

		back = (Button)findViewById(R.id.back);

		map_icon.setVisibility(View.VISIBLE);

		if(lang_id == 1){
			back_text = getResources().getString(R.string.back_eng);
			map_text = getResources().getString(R.string.map_eng);
			header_txt = getResources().getString(R.string.journey_details_eng);
			hide_text = getResources().getString(R.string.eng_hide_text);
		}else{
			back_text = getResources().getString(R.string.back_cy);
			map_text = getResources().getString(R.string.map_cy);
			header_txt = getResources().getString(R.string.journey_details_cy);
			hide_text = getResources().getString(R.string.cy_hide_text);
		}

		back.setText(back_text);
		map_icon.setText(map_text);
		header_text.setText(header_txt);

		back.setOnClickListener(v->{
			if(!sv){
				// If the label is still map_text, the map was never opened or has been closed, so
				// back leaves the screen.
				if(map_icon.getText().equals(map_text)){
					OldMyApp.FluryEvent(context, "Journey Details - Back", "Journey Details - Back");
					finish();
				}else{
					// Removes the MiniMapFragment that loadData's map listener added with
					// addToBackStack.
					fragMan.popBackStack();

					OldMyApp.FluryEvent(context, "Journey Details - Map View Exited", "Journey Details - Map View Exited");
					
					map_container.setVisibility(View.GONE);
					list.setVisibility(View.VISIBLE);
					map_icon.setText(map_text);
				}
			}else{
				OldMyApp.FluryEvent(context, "Journey Details - Street View Exited", "Journey Details - Street View Exited");
				
				fragMan.popBackStack();
				sv = false;
			}
		});

		// Without extras nothing is read and loadData is never called, so the list stays empty and
		// the map button has no listener.
		if(getIntent().getExtras() != null) {
			
			if(getIntent().getExtras().containsKey("type")) {
				type = getIntent().getExtras().getInt("type");
			}
			
			if(getIntent().getExtras().containsKey("jid")) {
				jid = getIntent().getExtras().getInt("jid");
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
			
			// Both branches load the data; the else only resets a zero or negative jid to 0, so
			// for example jid -3 becomes 0 and the first journey is shown.
			if(jid > 0) {
				jid = getIntent().getExtras().getInt("jid");
				loadData();
			} else {
				jid = 0;
				loadData();
			}
		}   
	}

	/**
	 * Fetches the "JP" feed from SilverRailApi, takes the journey at index jid, binds its legs to
	 * the list and then registers the map toggle. A null feed, or an out-of-range jid whose
	 * exception is caught and ignored, leaves the list empty and the map button without a
	 * listener.
	 */
	public void loadData(){

		JourneyPlannerData feed = sapi.getFeed("JP");

		if(feed != null) {

			try {

				Journeys j = feed.getJourney_list().get(jid);

				legs = j.getLegs();

				adapter = new LegsAdapter(activity, context, legs, fragMan);

				lv.setAdapter(adapter);

				// Registered only after the legs have loaded, so the map fragment is always built
				// from the journey's legs list.
				map_icon.setOnClickListener(v->{
					if(!sv){
						if(map_icon.getText().equals(map_text)){
							OldMyApp.FluryEvent(context, "Journey Details - Map Viewed", "Journey Details - Map Viewed");
							
							map_container.setVisibility(View.VISIBLE);
							list.setVisibility(View.GONE);

							FragmentTransaction ft = fragMan.beginTransaction();
							// Adding the transaction to the back stack lets popBackStack in the
							// back handlers remove the map fragment again.
							ft.addToBackStack("FRAGMENT");
							ft.replace(R.id.map_container, MiniMapFragment.newInstance(legs));
							ft.commit();

							map_icon.setText(hide_text);
						}else{
							OldMyApp.FluryEvent(context, "Journey Details - Map View Exited", "Journey Details - Map View Exited");
							
							fragMan.popBackStack();
							map_container.setVisibility(View.GONE);
							list.setVisibility(View.VISIBLE);
							map_icon.setText(map_text);
						}
					}else{
						OldMyApp.FluryEvent(context, "Journey Details - Street View Exited", "Journey Details - Street View Exited");
						
						fragMan.popBackStack();
						sv = false;
					}
				});
			}catch(IndexOutOfBoundsException e) {

			}
		}
	}	
	
	/**
	 * Makes the same three-way decision as the back button listener, but logs no analytics events.
	 */
	@Override
	public void onBackPressed() {
		if(!sv){
			if(map_icon.getText().equals(map_text)){
				finish();
			}else{
				fragMan.popBackStack();
				map_container.setVisibility(View.GONE);
				list.setVisibility(View.VISIBLE);
				map_icon.setText(map_text);
			}
		}else{
			fragMan.popBackStack();
			sv = false;
		}
	}
}
