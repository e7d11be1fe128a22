/*
 * Shows a map of bus stops around the device position or around a place the user picks. onCreate
 * scales the direction icons, reads a position through GPSTrackerService into lat, lon and
 * lon_lat, sets the texts for the chosen language, and asks for the map. onMapReady sets up the
 * map and clicks the near-me button, which runs loaddata. loaddata starts an AppLoaders loader
 * with lon_lat; onLoadFinished stores the stops in markers, and addToMap draws them and fits the
 * camera. Tapping a stop's info window finds the matching entry in markers by exact coordinates
 * and opens BusStopsActivity. A place picked in LocationResultsActivity replaces lon_lat and
 * reloads the stops.
 */
package com.pelvodex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMyLocationButtonClickListener;
import com.google.android.gms.maps.GoogleMap.OnMyLocationChangeListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelvodex.adapters.AutoCompleteAdapter;
import com.pelvodex.globals.GPSTrackerService;
import com.pelvodex.globals.OldMyApp;
import com.pelvodex.http.SilverRailApi;
import com.pelvodex.loader.AppLoaders;

import java.util.ArrayList;

import objects.Markers;
import objects.Suggestions;

/**
 * LoaderCallbacks is used as a raw type, so loader results arrive as Object and onLoadFinished
 * casts them to a list of Markers.
 */
public class BusStopFinderActivity extends FragmentActivity implements
		OnMapReadyCallback, LoaderManager.LoaderCallbacks,

		OnMyLocationChangeListener, LocationListener {

	/**
	 * The order of steps matters. The icons must exist before addToMap runs, and nearMe fills
	 * lon_lat before the first load. getMapAsync comes last, so onMapReady, which clicks near_me,
	 * runs only after every view and listener is set.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_busstopfinder);

		OldMyApp.internetNotAvailable(this, getBaseContext());

		// Each icon is divided by scalefactor. For example, a 54x54 drawable becomes round(54 /
		// 1.8) = 30 pixels square. A drawable that is not a BitmapDrawable yields null.
		DEFAULT = scaleImage(
				getResources().getDrawable(R.drawable.null_dir), scalefactor);
		SW = scaleImage(getResources().getDrawable(R.drawable.sw), scalefactor);
		NW = scaleImage(getResources().getDrawable(R.drawable.nw), scalefactor);
		NE = scaleImage(getResources().getDrawable(R.drawable.ne), scalefactor);
		W = scaleImage(getResources().getDrawable(R.drawable.w), scalefactor);
		E = scaleImage(getResources().getDrawable(R.drawable.e), scalefactor);
		N = scaleImage(getResources().getDrawable(R.drawable.n), scalefactor);
		S = scaleImage(getResources().getDrawable(R.drawable.s), scalefactor);
		SE = scaleImage(getResources().getDrawable(R.drawable.se), scalefactor);

		nearMe();

		LocationManager lManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean gpsEnabled = lManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		lManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		// The check covers only the GPS provider. When it is off, a toast appears and the system
		// location settings open on top, while this activity goes on setting itself up beneath
		// them.
		if (gpsEnabled == false) {

			Toast.makeText(BusStopFinderActivity.this,
					"GPS signal not found", Toast.LENGTH_LONG)
					.show();

			Intent intent = new Intent(
					Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(intent);
		}
		/******************** Get Current Location Start ************************/
		// Getting LocationManager object from System Service LOCATION_SERVICE
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// Creating a criteria object to retrieve provider
		Criteria criteria = new Criteria();

		// Getting the name of the best provider
		provider = locationManager.getBestProvider(criteria, false);

		// Getting Current Location From GPS
		Location location = locationManager.getLastKnownLocation(provider);

		if (location != null) {
			onLocationChanged(location);
		}

		/******************** Get Current Location End ************************/
		act = this;
		context = this;

		final FragmentManager fm = getSupportFragmentManager();

		header_text = (TextView) findViewById(R.id.header_text);
		OldMyApp.createFont(getBaseContext(), header_text,
				"gorditamedium-webfont.ttf");

		near_me = (Button) findViewById(R.id.near_me);
		search_area = (LinearLayout) findViewById(R.id.search_area);

		shared_preferences = getBaseContext().getSharedPreferences("SETTINGS",
				Context.MODE_PRIVATE);
		lang_id = shared_preferences.getInt("lang_id", 0);

		// commit writes view_survey_2016 = 1 synchronously, and it does so on every creation of
		// this screen.
		shared_preferences_editor = shared_preferences.edit();
		shared_preferences_editor.putInt("view_survey_2016", 1);
		shared_preferences_editor.commit();

		back = (Button) findViewById(R.id.back);

		search_text = (TextView) findViewById(R.id.search_text);
		OldMyApp.createFont(getBaseContext(), search_text,
				"gorditaregular-webfont.ttf");

		Bundle extras = getIntent().getExtras();
		String enter_location = "";
		String back_button = "";
		String near_me_text = "";

		// map_padding must be an integer string, or parseInt throws NumberFormatException. It is
		// static and is read by both camera-fitting paths.
		map_padding = Integer.parseInt(getResources().getString(
				R.string.map_padding));
		// Only lang_id 1 selects the _eng strings. Any other value, including the default 0,
		// selects the _cy set.
		if (lang_id == 1) {
			enter_location = getResources()
					.getString(R.string.enter_location_eng);
			back_button = getResources().getString(R.string.back_eng);
			near_me_text = getResources().getString(R.string.near_me_eng);
		} else {
			enter_location = getResources()
					.getString(R.string.enter_location_cy);
			back_button = getResources().getString(R.string.back_cy);
			near_me_text = getResources().getString(R.string.near_me_cy);
		}

		// The header text changes only when the launching intent carries a "title" extra.
		if (extras != null) {
			if (extras.containsKey("title")) {
				String header_title = extras.getString("title");
				header_text.setText(header_title);
			}
		}
		near_me.setText(near_me_text);

		search_text.setText(enter_location);
		back.setText(back_button);

		/******************** Map Start ************************/
		mapfrag = (SupportMapFragment) fm.findFragmentById(R.id.map);

		sapi = new SilverRailApi(getBaseContext());

		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				OldMyApp.FluryEvent(context,
						"Bus Stop Finder - Back",
						"Bus Stop Finder - Back");

				finish();
			}

		});

		search_area.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				OldMyApp.FluryEvent(context,
						"Bus Stop Finder - Enter your location",
						"Bus Stop Finder - Enter your location");

				// The request code is 1, but onActivityResult does not check it and acts on any
				// RESULT_OK.
				Intent i = new Intent(getBaseContext(),
						LocationResultsActivity.class);

				// "My Location" marks the device-position search, and a result without a name leaves
				// stopname null, so neither prefills a place name in the results screen.
				if (stopname != null && !stopname.equalsIgnoreCase("My Location")) {

					i.putExtra("location_name", "" + stopname);
				}
				startActivityForResult(i, 1);

			}
		});

		// This does nothing until onMapReady has set map. When it runs, it marks the search as the
		// device position, refreshes the position, clears the drawn and stored stops, and reloads.
		near_me.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (map != null) {
					OldMyApp.FluryEvent(context,
							"Bus Stop Finder - Near Me Button Pressed",
							"Bus Stop Finder - Near Me Button Pressed");
					stopname = "My Location";

					nearMe();
					map.clear();
					markers.clear();
					loaddata();
				}
			}
		});

		mapfrag.getMapAsync(this);
	}

	/**
	 * A new GPSTrackerService is made on each call. On success, lat, lon and lon_lat are set, for
	 * example lon_lat = "51.48,-3.18". If no location is available, the previous values stay and a
	 * settings alert is shown.
	 */
	public void nearMe() {
		gps = new GPSTrackerService(this);

		// Check if GPS enabled
		if (gps.canGetLocation()) {

		lat = gps.getLatitude();
		lon = gps.getLongitude();
			lon_lat = gps.getLatitude() + "," + gps.getLongitude();
			

		} else {
			// Can't get location.
			// GPS or network is not enabled.
			// Ask user to enable GPS/network in settings.
			gps.showSettingsAlert();
		}

	}

	/**
	 * createScaledBitmap with filter false produces a new bitmap with nearest-neighbour scaling. A
	 * null drawable returns null.
	 */
	public Bitmap scaleImage(Drawable d, float scalefactor) {

		Bitmap bd = null;
		if (d != null) {

			// Get the source bitmap
			if (d instanceof BitmapDrawable) {
				bd = ((BitmapDrawable) d).getBitmap();
			}
			else
				return null;

			int scaleWidth = Math.round(d.getIntrinsicWidth() / scalefactor);
			int scaleHeight = Math.round(d.getIntrinsicHeight() / scalefactor);
			bd = Bitmap.createScaledBitmap(bd, scaleWidth, scaleHeight, false);

		}

		return bd;
	}

	private Toast			toast		= null;

	/**
	 * The work is posted to the UI thread, so this can be called from any thread. It shows a
	 * non-cancelable ErrorDialog with a transparent window background, owned by act, which
	 * onCreate sets.
	 */
	public void SetToastErrorMessage(final String Error) {

		runOnUiThread(new Runnable() {
			public void run() {
				ErrorDialog dialog = new ErrorDialog(act, Error);
				dialog.setCancelable(false);
				dialog.getWindow().setBackgroundDrawable(
						new ColorDrawable(android.graphics.Color.TRANSPARENT));
				dialog.show();

			}
		});

	}

	/**
	 * This holds the stops from the last load. Both info-window handlers search it by position, so
	 * it has to match the markers on the map.
	 */
	private ArrayList<Markers>	markers	= new ArrayList<Markers>();

	/**
	 * An empty list leaves the map and camera as they were. Otherwise the old markers are removed,
	 * one marker is drawn per stop, and the camera is fitted to all of them.
	 */
	public void addToMap(ArrayList<Markers> stops) {

		if (stops.size() > 0) {

			ArrayList<LatLng> latlngs = new ArrayList<LatLng>();

			if (markerList.size() > 0) {
				for (Marker markerlst : markerList) {
					markerlst.remove();
				}
			}
			markerList.clear();
			map.clear();
			latlngs.clear();

			for (Markers marker : stops) {

				// The snippet is the trimmed second title, or empty when the stop has only one
				// title. Every stop needs at least one title, because getTitles()[0] is read
				// below.
				String direction = "";
				if (marker.getTitles().length > 1) {
					direction = marker.getTitles()[1].trim();
				}
				String bearing = marker.getBearing();
				Bitmap bm = DEFAULT;
				// The null check is needed because switching on a null String throws
				// NullPointerException. A bearing of "NE" selects the NE icon, while one not
				// listed, such as "NNE", keeps DEFAULT.
				if (bearing != null) {

				switch (bearing) {
						case "N":
							bm = N;
							break;
						case "S":
							bm = S;
							break;
						case "E":
							bm = E;
							break;
						case "W":
							bm = W;

							break;
						case "NE":
							bm = NE;
							break;
						case "SE":
							bm = SE;
							break;
						case "NW":
					bm = NW;
					break;
				case "SW":
							bm = SW;
							break;
					}
				}
				LatLng latLn = new LatLng(marker.getlatitude(),
						marker.getlonitude());

				MarkerOptions flagMarker = new MarkerOptions()
						.icon(BitmapDescriptorFactory.fromBitmap(bm))
						.title(marker.getTitles()[0]).snippet(direction)
						.position(latLn);
				latlngs.add(latLn);

				this.marker = map.addMarker(flagMarker);

				markerList.add(this.marker);

			}

			// The bounds hold every stop, so the camera shows them all with map_padding pixels of
			// margin. A single stop gives zero-size bounds centred on it.
			LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
			for (LatLng loc : latlngs) {
				boundsBuilder.include(loc);
			}

			// Change the padding as per needed
			CameraUpdate currentPlace = CameraUpdateFactory.newLatLngBounds(
					boundsBuilder.build(), map_padding);

			map.moveCamera(currentPlace);
			map.animateCamera(currentPlace);

			map.setOnCameraChangeListener(null);
		}

	}

	/**
	 * The arguments are rebuilt on each call from the current lon_lat. Nothing loads when lon_lat
	 * is null or has 4 characters or fewer; for example, "0,0" has 3.
	 */
	public void loaddata() {
		Loader loader = null;
		
		
		manager = getSupportLoaderManager();
		loader = manager.getLoader(id);

		args = new Bundle();
		args.putString("function_type", "BusStopFinder");
		args.putString("str_identifier", lon_lat);

		if (lon_lat != null) {

			if (lon_lat.length() > 4) {
				
				// restartLoader makes the loader use the new args. initLoader would hand back the
				// existing loader with its old position.
				if (loader != null && loader_dep != null) {

					loader_dep = manager.restartLoader(id, args, this);

				} else {

					loader_dep = manager.initLoader(id, args, this);
				}

				// forceLoad starts the fetch at once rather than waiting for the loader to start
				// by itself.
				loader_dep.forceLoad();
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.splash, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	// Handles the location picked in LocationResultsActivity
	@Override
	protected void onActivityResult(int requestCode, int responseCode,
			Intent data) {
		// Only RESULT_OK is handled, and it expects the result intent to carry extras. A stopname
		// of "Me" clears the map without reloading. A missing lat or lng extra reads as 0.0.
		if (responseCode == Activity.RESULT_OK) {
			map.clear();
			stopname = data.getExtras().getString("stopname");
			if (stopname != null) {

				if (!stopname.equalsIgnoreCase("Me")) {

					search_text.setText(stopname);
					map.clear();

					lat = data.getExtras().getDouble("lat");
					lon = data.getExtras().getDouble("lng");
					lon_lat = lat + "," + lon;
					loaddata();

				}
			}
		}
	}

	// ----------------------------------------------------------------------------

	private Bitmap	DEFAULT, SE, SW, S, NW, E, NE, N, W;
	/**
	 * This is a divisor: values above 1 shrink the icons.
	 */
	private float	scalefactor	= 1.8f;

	/**
	 * This applies the same bounds fitting as addToMap, for any list of positions and any map.
	 */
	private static void zoomToCoverAllMarkers(ArrayList<LatLng> latList,
			GoogleMap map) {
		LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
		for (LatLng loc : latList) {
			boundsBuilder.include(loc);
		}
		// Change the padding as per needed
		CameraUpdate currentPlace = CameraUpdateFactory.newLatLngBounds(
				boundsBuilder.build(), map_padding);

		map.moveCamera(currentPlace);
		map.animateCamera(currentPlace);

	}

	/**
	 * The listener removes itself first, so only the first fix refreshes the stored position. It
	 * does not reload the stops.
	 */
	@Override
	public void onMyLocationChange(Location location) {
		map.setOnMyLocationChangeListener(null);
		nearMe();

	}

	/**
	 * setMyLocationEnabled throws SecurityException when location permission has not been granted.
	 */
	@Override
	public void onMapReady(final GoogleMap googleMap) {
		map = googleMap;

		gps = new GPSTrackerService(this);

		// check if GPS enabled
		if (gps.canGetLocation()) {

			gps.getLocation();

		}
		map.setMyLocationEnabled(true);
		map.setOnMyLocationChangeListener(this);

		// Returning true consumes the click, so the map does not do its default recentring. The
		// stops reload instead, and addToMap moves the camera.
		map.setOnMyLocationButtonClickListener(new OnMyLocationButtonClickListener() {

			@Override
			public boolean onMyLocationButtonClick() {
				stopname = "My Location";

				nearMe();
				map.clear();
				markers.clear();
				loaddata();

				return true;
			}
		});
		map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		map.getUiSettings().setMapToolbarEnabled(false);

		// This fixed starting view at zoom 7 stays until the first stops are drawn.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
				52.407111, -3.0596929), 7));

		// getInfoWindow returns null, which keeps the default frame. getInfoContents fills a
		// custom layout with the marker's title and snippet.
		map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

			// Use default InfoWindow frame
			@Override
			public View getInfoWindow(Marker marker) {
				return null;
			}

			@Override
			public View getInfoContents(final Marker marker) {

				View v = getLayoutInflater().inflate(
						R.layout.info_window_layout, null);

				v.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						double lat = marker.getPosition().latitude;
						double lng = marker.getPosition().longitude;

						// A stop is matched by exact double equality with the marker position.
						// This works because each marker was built from those same values. The
						// first match wins.
						if (markers.size() > 0) {
							for (Markers m : markers) {
								if (m.getlatitude() == lat
										&& m.getlonitude() == lng) {

									OldMyApp.FluryEvent(context,
											"Bus Stop Finder -  Bus Stop Selected",
											"Bus Stop Finder -  Bus Stop Selected");

									Intent i = new Intent(
											BusStopFinderActivity.this,
											BusStopsActivity.class);
									i.putExtra("stopuid", m.getTitles()[0]);
									i.putExtra("lat", m.getlatitude());
									i.putExtra("lon", m.getlonitude());
									i.putExtra("location_name",
											m.getdescription());
									startActivity(i);
									break;
								}
							}
						}

					}
				});

				TextView tv_lat = (TextView) v.findViewById(R.id.tv_lat);
				OldMyApp.createFont(context, tv_lat,
						"gorditamedium-webfont.ttf");
				TextView tv_lng = (TextView) v.findViewById(R.id.tv_lng);
				OldMyApp.createFont(context, tv_lng,
						"gorditaregular-webfont.ttf");

				tv_lat.setText(marker.getTitle());
				tv_lng.setText(marker.getSnippet());

				return v;
			}
		});

		// Unlike the content view's listener, this one passes getstopuid, sends the second title
		// as location_extra, and logs no analytics event.
		map.setOnInfoWindowClickListener(new OnInfoWindowClickListener() {

			@Override
			public void onInfoWindowClick(Marker marker) {

				double lat = marker.getPosition().latitude;
				double lng = marker.getPosition().longitude;

				for (Markers m : markers) {
					if (m.getlatitude() == lat && m.getlonitude() == lng) {

						Intent i = new Intent(BusStopFinderActivity.this,
								BusStopsActivity.class);
						i.putExtra("stopuid", m.getstopuid());
						i.putExtra("location_name", m.getTitles()[0]);
						// A stop with only one title has no extra line.
						if (m.getTitles().length > 1)
							i.putExtra("location_extra", m.getTitles()[1]);
						i.putExtra("lat", m.getlatitude());
						i.putExtra("lon", m.getlonitude());
						startActivity(i);
						break;
					}
				}
			}
		});
		// The map is ready now, so the stops around the current location load at once.
		near_me.performClick();
	}

	/**
	 * The id is not checked, so every loader created here is an AppLoaders built from args.
	 */
	@Override
	public AppLoaders onCreateLoader(int id, Bundle args) {

		return new AppLoaders(context, args);

	}

	/**
	 * Null data is ignored and leaves the current stops. A non-null result replaces markers; an
	 * empty one shows the no-stops message in the chosen language.
	 */
	@Override
	public void onLoadFinished(Loader loader, Object data) {
		if (data != null) {

			markers = (ArrayList<Markers>) data;

			if (markers.size() > 0) {

				addToMap(markers);

			} else {
				if (lang_id == 1) {
					SetToastErrorMessage(getResources().getString(
							R.string.error_nobustops_eng));
				} else {
					SetToastErrorMessage(getResources().getString(
							R.string.error_nobustops_cy));
				}
			}

		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
	}

	@Override
	public void onLocationChanged(Location location) {
	}

	private GPSTrackerService		gps;
	private double					lat, lon;
	private int						MIN_CHAR_SEARCH					= 3;
	/**
	 * "My Location" marks a search around the device position rather than a named place.
	 */
	private String					stopname						= "My Location";

	/**
	 * This is static so the static zoomToCoverAllMarkers can read it. onCreate sets it.
	 */
	private static int				map_padding;
	private Context					context;
	private ArrayList<Marker>		markerList						= new ArrayList<Marker>();
	private Marker					marker;
	private String					lon_lat;
	public android.os.Bundle		args;
	/**
	 * This is the loader id used by loaddata with getLoader, initLoader and restartLoader.
	 */
	public int						id								= 130;
	private ArrayList<Suggestions>	items;
	private AutoCompleteAdapter		adapter;
	private SilverRailApi			sapi;

	private Activity				act;

	/**
	 * This holds the loader that loaddata last started. It is null until the first load, and while
	 * it is null loaddata uses initLoader.
	 */
	private Loader					loader_dep						= null;

	private SupportMapFragment		mapfrag;

	private LinearLayout			search_area;
	private TextView				search_text, header_text;
	private Button					back, near_me;

	private SharedPreferences		shared_preferences;
	private Editor					shared_preferences_editor;
	private int						lang_id;

	public LoaderManager			manager;
	private LocationManager			locationManager;
	private String					provider;
	private GoogleMap				map;
	
}
