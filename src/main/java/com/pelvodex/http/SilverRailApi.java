/*
 * Client for a journey-planning REST service, an address-suggestion feed, a geocoding service and
 * a SIRI stop-monitoring endpoint. Each request method sets the shared fields url, location (path
 * and query), action_type, method and cache_this, then calls ApiComsResult, which opens the
 * connection and returns the body as a string, or null on an I/O failure. The create* helpers turn
 * the returned JSON into model objects. Because url, location and action_type are instance fields
 * that every request rewrites, one instance can serve only one request at a time. The dataset
 * chosen in the constructor goes into every SilverRail base and query, and the JourneyPlanner and
 * dataset results are written to internal storage under fixed keys for getFeed and
 * getStoredDataSet to read back.
 */
package com.pelvodex.http;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.pelvodex.globals.OldMyApp;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import objects.DepartureDetail;
import objects.Fares;
import objects.Favourites;
import objects.InternalStorage;
import objects.JourneyPlannerData;
import objects.Journeys;
import objects.Leg;
import objects.Markers;
import objects.RecentJourneys;
import objects.ServiceProviderReferenceData;
import objects.Suggestions;
import objects.Trips;
import objects.ValidFares;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SilverRailApi {

	//
	// Class Variables
	//

	protected String password = "YOUR_PASSWORD";
	/**
	 * Joined with password as "username:password" and Base64-encoded into b64 by DepartureBoard,
	 * which setSoapMsg then sends in the Authorization header.
	 */
	protected String username = "YOUR_USERNAME";
	public Context Context;
	public int results_count;
	private int limit = 3;
	public int current = 0;
	@SuppressWarnings("unused")
	private boolean json = true;
	private String file = "";
	/**
	 * Holds either a SilverRail base ending in "/", to which ApiComsResult appends location, or a
	 * complete address for the other services. Each request method overwrites it before calling
	 * ApiComsResult.
	 */
	private String url = "http://journeyplanner.silverrailtech.com/journeyplannerservice/v2/rest/DataSets/UKWales/";
	/**
	 * A fixed copy of the UKWales base. NearbyTransitStops uses it in place of the
	 * dataset-specific base that the constructor and JourneyPlanner build.
	 */
	private String jp = "http://journeyplanner.silverrailtech.com/journeyplannerservice/v2/rest/DataSets/UKWales/";
	@SuppressWarnings("unused")
	private String TAG = "API COMAMND";
	@SuppressWarnings("unused")
	private String access_token = "";
	@SuppressWarnings("unused")
	private String refresh_token = "";
	@SuppressWarnings("unused")
	private String application_id = "";
	@SuppressWarnings("unused")
	private String secret = "";

	/**
	 * Only NearbyTransitStops sets this, when a response has no TransitStopPaths. Nothing shown
	 * clears it, so after a later successful call it still holds the last message.
	 */
	public String Error_message = "";

	@SuppressWarnings("unused")
	private boolean debug_logging = false;

	private static final String PARAM_AUTHTOKEN_TYPE = null;

	@SuppressWarnings("unused")
	private AccountManager mAccountManager;

	public boolean cache_this = true;
	public String FilePath = "/app-cache/";
	public int cache_ttl = 36000;
	/**
	 * Path and query for SilverRail calls. Each request starts it as "Name?1=1" so that every
	 * later parameter, AddDefault's included, can be appended with a leading "&". It must be
	 * assigned before AddDefault runs.
	 */
	private String location;
	public boolean debug = false;
	public boolean internet_avaialble = false;
	public boolean logged_in = false;
	public boolean ignore_nulls = false;
	/**
	 * HTTP verb that ApiComsResult passes to setRequestMethod. Each request sets it, because the
	 * previous request's value would otherwise carry over.
	 */
	private String action_type;
	public String apikey = "YOUR_API_KEY";
	public String format = "json";
	/**
	 * Dataset name used both in the SilverRail base url and in the dataset query parameter.
	 * getDataSet may replace it with the value from the stored or downloaded settings feed.
	 */
	public String dataset = "UKWales";
	private String id;
	/**
	 * Filled by DepartureBoard and read by setSoapMsg. NO_WRAP keeps the encoded credentials on
	 * one line so they fit in a single header value.
	 */
	private String b64;

	public String method;
	private String entity;
	private int expires;

	SharedPreferences shared_preferences;
	SharedPreferences.Editor shared_preferences_editor;

	private ArrayList<Trips> trips = new ArrayList<>();
	@SuppressWarnings("unused")
	private boolean ignore_transit_train_stop = true;
	/**
	 * checkInternet refreshes this field and starts it as true. It is separate from the similarly
	 * spelled internet_avaialble, which checkInternet does not touch.
	 */
	public boolean internet_available = true;

	//
	// Constructs
	//
	public SilverRailApi(Context context) {

		this.Context = context;
		// getDataSet runs first because it may change dataset, and the base on the next line has
		// to use the final name. With getnew false, getDataSet leaves url alone, so the next line
		// sets the working base.
		getDataSet(false);
		url = "http://journeyplanner.silverrailtech.com/journeyplannerservice/v2/rest/DataSets/" + dataset
				+ "/";

	}

	//
	// Get the Api Data Set
	//
	public void getDataSet(boolean getnew) {

		// Reads the JSON text stored under the key "getDataSet", which the cacheFeed call further
		// down writes on every run.
		String temp_json = getStoredDataSet();

		// Check for a stored one
		if (temp_json == null) {
			// Wraps the current dataset name in the same result/data_set shape that the settings
			// feed uses, so the parsing below handles stored, fallback and downloaded text in one
			// way.
			temp_json = "{\"result\":{\"data_set\":" + dataset + "}}";
		}

		JSONObject json_object = null;
		String ds_temp = dataset;

		// A fresh copy is fetched only when the caller asks for one and the network is up. It
		// replaces temp_json only if it parses, so a failed or malformed download keeps the stored
		// or fallback text.
		if (OldMyApp.isNetworkAvailable(Context) && getnew) {

			action_type = "POST";
			// Points url at the full settings address. The constructor rebuilds url afterwards,
			// and JourneyPlanner and StopTimeTable reset it themselves, so this value does not
			// leak into their calls.
			url = "https://www.transit-app.example/app-feed/settings.json";
			String new_json = ApiComsResult();
			if (new_json != null) {
				try {
					json_object = new JSONObject(new_json);
					temp_json = new_json;
				} catch (JSONException e) {
				}
			}
		}

		// Parse the Feed
		try {
			json_object = new JSONObject(temp_json);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Store for future use
		cacheFeed("getDataSet", temp_json);

		if (json_object.has("result")) {
			try {
				String result = json_object.getString("result");
				JSONObject result_obj = new JSONObject(result);
				// For example, a stored {"result":{"data_set":"UKNational"}} sets dataset to
				// "UKNational". A missing data_set key throws, the error is logged, and ds_temp
				// keeps the old dataset value.
				ds_temp = result_obj.getString("data_set");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (ds_temp != null) {
			dataset = ds_temp;
		}

	}

	//
	// Check the Internet
	//
	public void checkInternet() {
		// Check if we have internet first.
		internet_available = OldMyApp.isNetworkAvailable(Context);
	}

	// ------------------------------------------------------------//
	// Method : urlencoder //
	// Arguments : Text //
	// ------------------------------------------------------------//
	public String urlencodeString(String text) {

		// Uses form encoding in UTF-8, so a space becomes "+" and "&" becomes "%26". UTF-8 is
		// always supported, so the catch leaves the text unchanged only in theory.
		try {
			text = URLEncoder.encode(text, "utf-8");
		} catch (UnsupportedEncodingException e) {

		}

		return text;
	}

	/**
	 * Appends the API key, format and dataset without encoding them. location must already hold a
	 * fresh "Name?1=1" prefix, or these parameters are added after whatever the previous request
	 * left.
	 */
	public void AddDefault() {
		location += "&apikey=" + apikey;
		location += "&format=" + format;
		location += "&dataset=" + dataset;
	}

	/**
	 * Builds one Journeys from an entry of the JourneyPlan response's Journeys array. It returns
	 * null when the departure falls on a different day from date, or when reading a top-level
	 * field throws before the object is built.
	 */
	public Journeys CreateJourney(JSONObject dat, ArrayList<ServiceProviderReferenceData> spd,
			ArrayList<Fares> fares_list, String from, String to, String date) {

		// -1 marks a field that is missing from the response. id defaults to 0 instead.
		int id = 0, origin_location_id = -1, destination_location_id = -1, duration_minutes = -1, change_count = -1;
		ArrayList<Leg> legs = new ArrayList<Leg>();
		String depart_time = null, arrival_time = null;
		Journeys journey_temp = null;

		// Fare id to first leg id
		Map<Integer, Integer> fare_first_legs = new HashMap<Integer, Integer>();

		// Get Services from the Legs
		ArrayList<String> services = new ArrayList<String>();
		int first_leg_id = 0;
		int fare_id_temp = 0;
		ArrayList<ValidFares> valid_fares = new ArrayList<ValidFares>();

		try {

			// Get the Data
			if (dat.has("Id"))
				id = dat.getInt("Id");
			if (dat.has("DepartTime"))
				depart_time = dat.getString("DepartTime");
			if (dat.has("ChangeCount"))
				change_count = dat.getInt("ChangeCount");
			if (dat.has("ArriveTime"))
				arrival_time = dat.getString("ArriveTime");
			if (dat.has("OriginLocationId"))
				origin_location_id = dat.getInt("OriginLocationId");
			if (dat.has("DestinationLocationId"))
				destination_location_id = dat.getInt("DestinationLocationId");
			if (dat.has("DurationMinutes"))
				duration_minutes = dat.getInt("DurationMinutes");

			if (dat.has("ValidFares")) {
				JSONArray fares = getJsonArray(dat, "ValidFares");

				if (fares != null && fares.length() > 0) {

					for (int fi = 0; fi < fares.length(); fi++) {
						try {
							JSONObject fare_obj = fares.getJSONObject(fi);
							fare_id_temp = 0;
							first_leg_id = 0;

							if (fare_obj.has("Id"))
								fare_id_temp = fare_obj.getInt("Id");

							if (fare_obj.has("SubJourney")) {
								String fare_data = fare_obj.getString("SubJourney");
								JSONObject fare_json = new JSONObject(fare_data);
								if (fare_json.has("FirstLeg"))
									first_leg_id = fare_json.getInt("FirstLeg");
							}

							// Only fares with a positive Id go into valid_fares, but
							// fare_first_legs takes every entry. For example,
							// [{Id:2,SubJourney:{FirstLeg:1}}, {SubJourney:{FirstLeg:3}}] gives
							// valid_fares [(2,1)] and the map {2→1, 0→3}, and any later fare
							// without an Id overwrites key 0.
							if (fare_id_temp > 0) {
								valid_fares.add(new ValidFares(fare_id_temp, first_leg_id));
							}

							fare_first_legs.put(fare_id_temp, first_leg_id);

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}

			if (dat.has("Legs")) {
				JSONArray legs_array = getJsonArray(dat, "Legs");
				if (legs_array.length() > 0) {
					for (int i = 0; i < legs_array.length(); i++) {
						try {
							JSONObject json = legs_array.getJSONObject(i);

							// Every leg receives the same valid_fares list, plus a flag that is
							// true when that list holds at least one fare. A leg that fails to
							// parse is logged and skipped, and the loop continues.
							Leg leg = CreateJourneyLeg(json, spd, fares_list, from, to, (valid_fares.size() > 0),
									valid_fares);

							if (leg != null) {
								String service_temp = leg.getMode();
								// services keeps each leg mode once, in the order first seen. Legs
								// with no mode add a single null entry.
								if (!services.contains(service_temp)) {
									services.add(service_temp);
								}
								legs.add(leg);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}

			// Check journey is Same days as travel date
			if (checkIsSameDay(date, depart_time)) {
				// checkIsSameDay returns true when either date cannot be cut or parsed, so a
				// journey with no DepartTime is kept rather than dropped.
				journey_temp = new Journeys(id, depart_time, arrival_time, origin_location_id, destination_location_id,
						duration_minutes, change_count, legs, fare_first_legs, services);
			}

		} catch (JSONException e) {
		}

		return journey_temp;

	}

	/**
	 * Reads one leg object. Numeric fields left absent stay 0 and string fields stay null. Any
	 * JSONException discards the whole leg and returns null, which CreateJourney skips.
	 */
	public Leg CreateJourneyLeg(JSONObject dat, ArrayList<ServiceProviderReferenceData> spd,
			ArrayList<Fares> fares_list, String From, String To, Boolean fare_exist, ArrayList<ValidFares> fare) {

		Leg leg_temp = null;
		String _type = null, route_name = null, route_code = null, route_uid = null, startTime = null;
		String polyline = null;
		String ServiceProvider_uid = null;
		String headsign = null;
		String trip_uid = null;
		int id_temp = 0, origin_location_id = 0, destination_location_id = 0, wheel_chair_accesc = 0, duration_minutes = 0, walk_distance_metres = 0;
		boolean is_unmapped = false;
		String depart_time = null, arrvial_time = null;
		String mode = null;
		String destination_description = null;
		String origin_description = null;
		String origin_stop_sequence_number = null;
		String desitnation_sequence_number = null;

		try {

			// Get the Data
			if (dat.has("__type"))
				_type = dat.getString("__type");

			if (dat.has("Id"))
				id_temp = dat.getInt("Id");
			if (dat.has("OriginLocationId"))
				origin_location_id = dat.getInt("OriginLocationId");

			if (dat.has("DestinationLocationId"))
				destination_location_id = dat.getInt("DestinationLocationId");

			destination_description = null;
			if (dat.has("DestinationLocationDescription"))
				destination_description = dat.getString("DestinationLocationDescription");

			origin_description = null;
			if (dat.has("OriginLocationDescription"))
				origin_description = dat.getString("OriginLocationDescription");

			if (dat.has("Polyline"))
				polyline = dat.getString("Polyline");

			if (dat.has("DurationMinutes"))
				duration_minutes = dat.getInt("DurationMinutes");
			if (dat.has("WalkDistanceMetres"))
				walk_distance_metres = dat.getInt("WalkDistanceMetres");
			if (dat.has("IsUnmapped"))
				is_unmapped = dat.getBoolean("IsUnmapped");

			if (dat.has("DepartTime"))
				depart_time = dat.getString("DepartTime");
			if (dat.has("ArriveTime"))
				arrvial_time = dat.getString("ArriveTime");

			// Real time estimates override the timetabled times
			if (dat.has("RealTimeInfo")) {
				// Nested objects are read with getString and parsed again. getString on a
				// JSONObject value returns its JSON text, so the round trip yields the same
				// object. The same pattern appears throughout this class.
				String tripstops = dat.getString("RealTimeInfo");
				JSONObject tripstops_obj = new JSONObject(tripstops);
				if (tripstops_obj.has("EstimatedDepartTime")) {
					depart_time = tripstops_obj.getString("EstimatedDepartTime");
				}
				if (tripstops_obj.has("EstimatedArriveTime")) {
					arrvial_time = tripstops_obj.getString("EstimatedArriveTime");
				}
			}

			if (dat.has("mode"))
				mode = dat.getString("mode");

			if (dat.has("TripUid"))
				trip_uid = dat.getString("TripUid");

			String route_code_reference = null;
			if (dat.has("TripCode"))
				route_code_reference = dat.getString("TripCode");

			String route_reference = null;
			if (dat.has("TripSourceId"))
				route_reference = dat.getString("TripSourceId");

			if (dat.has("RouteName"))
				route_name = dat.getString("RouteName");

			if (dat.has("RouteCode"))
				route_code = dat.getString("RouteCode");

			if (dat.has("RouteUid"))
				route_uid = dat.getString("RouteUid");

			if (dat.has("ServiceProviderUid"))
				ServiceProvider_uid = dat.getString("ServiceProviderUid");

			if (dat.has("Headsign"))
				headsign = dat.getString("Headsign");

			if (dat.has("OriginStopSequenceNumber"))
				origin_stop_sequence_number = dat.getString("OriginStopSequenceNumber");
			if (dat.has("DestinationStopSequenceNumber"))
				desitnation_sequence_number = dat.getString("DestinationStopSequenceNumber");
			// startTime falls back to the destination stop sequence number when TripStartTime is
			// absent, and the response value replaces it when present.
			startTime = desitnation_sequence_number;
			if (dat.has("TripStartTime"))
				startTime = dat.getString("TripStartTime");

			if (dat.has("WheelchairAccessible"))
				wheel_chair_accesc = dat.getInt("WheelchairAccessible");

			// The Leg constructor takes arguments by position, so the order here must match its
			// parameter list. from and to arrive as the from_location and to_location that
			// createObject passes.
			leg_temp = new Leg(_type, id_temp, origin_location_id, destination_location_id, destination_description,
					polyline, duration_minutes, walk_distance_metres, is_unmapped, depart_time, arrvial_time, mode,
					trip_uid, route_code_reference, route_reference, route_name, route_code, route_uid,
					ServiceProvider_uid, headsign, origin_stop_sequence_number, startTime, null, wheel_chair_accesc,
					origin_description, spd, fares_list, From, To, fare_exist, fare);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return leg_temp;

	}

	/**
	 * Code is optional, but ServiceProviderUid and Name are required. If either is missing, the
	 * exception is swallowed and null is returned, and createObject leaves that entry out.
	 */
	public ServiceProviderReferenceData createServiceProviderReferenceData(JSONObject dat) {

		ServiceProviderReferenceData services = null;

		String code = null, service_provider_uid = null;
		String name = null;

		try {

			if (dat.has("Code")) {
				code = dat.getString("Code");
			}

			service_provider_uid = dat.getString("ServiceProviderUid");
			name = dat.getString("Name");
			services = new ServiceProviderReferenceData(service_provider_uid, code, name);

		} catch (JSONException e) {
		}

		return services;
	}

	public Fares createFare(JSONObject dat) {

		// {"__type":"Fare:utldt","Id":1,"FareUid":"ENG:2C92b5a6e61637602291a4","Identifier":"1","Description":"Swansea
		// City Centre Town Service","Price":{"__type":"FixedPrice:utldt","Amount":"3.30","CurrencyId":"GBP"},"IsRestricted":false}]}
		Fares fares = null;
		String Description = null;
		String FareUid = null, Price = null, Identifier = null;
		// Nothing here reads a company id from the JSON, so every Fares gets null in this slot.
		String FareCompanyUid = null;
		int Id = -1;
		boolean IsRestricted = false;

		try {
			if (dat.has("Id")) {
				Id = dat.getInt("Id");
			}
			if (dat.has("FareUid"))
				FareUid = dat.getString("FareUid");

			if (dat.has("Identifier"))
				Identifier = dat.getString("Identifier");

			if (dat.has("Description"))
				Description = dat.getString("Description");

			// Price keeps only Amount as a string. For example,
			// {"Amount":"3.30","CurrencyId":"GBP"} gives "3.30" and drops the currency.
			if (dat.has("Price")) {
				String fares_details = dat.getString("Price");
				JSONObject price_json = new JSONObject(fares_details);
				if (price_json.has("Amount"))
					Price = price_json.getString("Amount");
			}

			if (dat.has("IsRestricted"))
				IsRestricted = dat.getBoolean("IsRestricted");

			fares = new Fares(Id, FareUid, Identifier, Description, FareCompanyUid, Price, IsRestricted);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return fares;

	}

	/**
	 * Compares only the first ten characters of each string, parsed as yyyy-MM-dd. A departure at
	 * "…T23:50" on the requested day matches, while one on the next day does not. A string shorter
	 * than ten characters, or null, throws, and the default of true is kept.
	 */
	public boolean checkIsSameDay(String Journey_date, String depart_date) {

		String date1 = null;
		String date2 = null;

		// Treated as the same day when either date cannot be parsed
		boolean is_same_day = true;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		try {
			date1 = Journey_date.substring(0, 10);
			date2 = depart_date.substring(0, 10);
			is_same_day = (df.parse(date1).equals(df.parse(date2)));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return is_same_day;

	}

	/**
	 * Parses the top-level arrays, then builds service references first, then fares, then
	 * journeys, because each journey's legs receive the two finished lists. A missing array is
	 * skipped. The result is never null, though its lists may be empty.
	 */
	public JourneyPlannerData createObject(JSONObject dat, String from, String to, String date, String to_location,
			String from_location, String display_time, int depart) {

		ArrayList<Journeys> journey_list = new ArrayList<Journeys>();
		ArrayList<Fares> fares_list = new ArrayList<Fares>();
		ArrayList<ServiceProviderReferenceData> services_list = new ArrayList<ServiceProviderReferenceData>();

		JSONArray Journeys = null;
		JSONArray fares = null;
		JSONArray service_references = null;

		// Get Data

		// Journeys
		if (dat.has("Journeys")) {
			Journeys = getJsonArray(dat, "Journeys");
		}

		// Service Reference Data
		if (dat.has("ServiceProviderReferenceData")) {
			service_references = getJsonArray(dat, "ServiceProviderReferenceData");
		}

		// Fares
		if (dat.has("Fares")) {
			fares = getJsonArray(dat, "Fares");
		}

		// Create the Services
		if (service_references != null && service_references.length() > 0) {
			for (int i = 0; i < service_references.length(); i++) {
				try {
					JSONObject json = service_references.getJSONObject(i);
					// A reference missing its uid or name comes back null and is omitted.
					ServiceProviderReferenceData spr_obj = createServiceProviderReferenceData(json);
					if (spr_obj != null) {
						services_list.add(spr_obj);
					}
				} catch (JSONException e) {
				}
			}
		}

		// The fares come first, so each leg finds its own when it is built.
		if (fares != null && fares.length() > 0) {
			for (int i = 0; i < fares.length(); i++) {
				try {
					JSONObject json = fares.getJSONObject(i);
					Fares fares_temp = createFare(json);

					if (fares_temp != null) {
						fares_list.add(fares_temp);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// Build the Array

		if (Journeys != null && Journeys.length() > 0) {
			for (int i = 0; i < Journeys.length(); i++) {
				try {
					JSONObject json = Journeys.getJSONObject(i);
					// Passes from_location and to_location, not from and to, as the leg endpoints.
					// A journey on another day comes back null and is omitted, so journey_list can
					// be shorter than the response's array.
					Journeys journey_temp = CreateJourney(json, services_list, fares_list, from_location, to_location,
							date);

					if (journey_temp != null) {
						journey_list.add(journey_temp);
					}

				} catch (JSONException e) {
				}
			}
		}

		// Create the Object
		return new JourneyPlannerData(journey_list, fares_list, from, to, date, to_location,
				from_location, display_time, depart);

	}

	//
	// INTERNAL STORAGE (CACHING)
	//
	public String getStoredDataSet() {
		// The cast assumes a String was stored under this key. cacheFeed("getDataSet", …) in
		// getDataSet is the only shown writer of it.
		return (String) InternalStorage.readObject(Context, "getDataSet");
	}

	/**
	 * A failed write is ignored, and the caller gets no signal that nothing was stored.
	 */
	public void cacheFeed(String type, Object feed_cache) {

		try {
			InternalStorage.writeObject(Context, type, feed_cache);
		} catch (IOException e) {
		}
	}

	/**
	 * Reads back what JourneyPlanner stored under "JP", or any other key the caller names, cast to
	 * JourneyPlannerData.
	 */
	public JourneyPlannerData getFeed(String type) {
		return (JourneyPlannerData) InternalStorage.readObject(Context, type);
	}

	public Favourites getFavLocationsFeed() {
		return (Favourites) InternalStorage.readObject(Context, "Fav");
	}

	public RecentJourneys getRecentLocationsFeed() {
		return (RecentJourneys) InternalStorage.readObject(Context, "Recent");
	}

	//
	//
	// SILVER RAIL METHODS
	//
	//
	//

	//
	// Method : Journey Planner
	//
	public JourneyPlannerData JourneyPlanner(String from, String to, String date, String to_locatation,
			String from_location, String display_time, int depart, int transport_type, int maxchanges, int walkspeed) {

		JourneyPlannerData jp_data = null;

		// The planner base as the constructor builds it, since an address search, a geocode or a
		// departure board call may have left url pointing at another service.
		url = "http://journeyplanner.silverrailtech.com/journeyplannerservice/v2/rest/DataSets/" + dataset + "/";

		// The dummy "1=1" parameter lets every later parameter be appended with "&". For example,
		// dataset UKWales, maxchanges 2, walkspeed 0, depart 0 and transport_type 1 give
		// "JourneyPlan?1=1&apikey=…&format=json&dataset=UKWales&returnFareData=true…&maxChanges=2…&from=F&to=T&date=D&timeMode=LeaveAfter&transportModes=Bus".
		location = "JourneyPlan?1=1";
		AddDefault();

		location += "&returnFareData=true";
		location += "&mappingdatarequired=true";
		location += "&checkRealTime=true";
		location += "&maxJourneys=5";
		location += "&maxChanges=" + maxchanges;
		location += "&maxConnectionMinutes=120";

		location += "&includeovertakenjourneys=true";
		location += "&timeoutInSeconds=30";
		// The walking-speed parameters are sent only for a positive walkspeed. Zero or a negative
		// value leaves all five out.
		if (walkspeed > 0) {
			location += "&walkSpeed=" + walkspeed;
			location += "&walkSpeedVerySlow=1";
			location += "&walkSpeedSlow=3";
			location += "&walkSpeedAverage=4";
			location += "&walkSpeedFast=5";
		}

		location += "&maxWalkDistanceMetres=1000";
		// from, to and date are appended as given, so callers must pass text that is already
		// URL-safe, for example through urlencodeString.
		location += "&from=" + from;
		location += "&to=" + to;
		location += "&date=" + date;

		// Only 0 means leave-after. Any other value, not just 1, asks for arrive-by.
		if (depart == 0) {
			location += "&timeMode=LeaveAfter";
		} else {
			location += "&timeMode=ArriveBy";
		}

		// [&timeMode={{ArriveBy|LeaveAfter|DepartAt}}]
		//
		// [&transportModes={{Bus|Rail|...}} ]
		if (transport_type == 1) {
			location += "&transportModes=Bus";
		} else if (transport_type == 2) {
			location += "&transportModes=Rail";
		}

		method = "Journey Planner";
		cache_this = false;
		action_type = "GET";

		// A failed request or an unparseable body leaves jp_data null, and that null is still
		// written under "JP", replacing the previously stored plan.
		String json = ApiComsResult();

		// Create the object if theres data.
		if (json != null) {

			try {
				JSONObject json_object = new JSONObject(json);
				jp_data = createObject(json_object, from, to, date, to_locatation, from_location, display_time, depart);
			} catch (JSONException e) {

			}

		}

		// Cache the data
		cacheFeed("JP", jp_data);

		return jp_data;

	}

	//
	//
	// METHOD : ROUTES
	//
	//
	public void Routes() {

		// Sends a fixed route search (term, count and bus mode). The body is read and dropped, and
		// url is used as the previous request left it.
		location = "Routes?1=1";
		AddDefault();

		location += "&SearchTerm=63";
		location += "&NumResults=100";
		location += "&TransportModes=bus";

		method = "Routes";
		cache_this = false;

		action_type = "GET";

		@SuppressWarnings("unused")
		String result = ApiComsResult();

	}

	//
	//
	// METHOD : StopTimeTable
	//
	//

	public String getCurrentTimeString() {

		// Formats the current local time as "yyyy-MM-dd HH:mm" and swaps the space for "T". For
		// example, 09:05 gives a string ending in "T09:05", which is the form StopTimeTable sends
		// as Time.
		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		return df.format(c.getTime()).replace(" ", "T").replace("/", "-");

	}

	public ArrayList<DepartureDetail> StopTimeTable(String stop) {
		checkInternet();
		// The planner base, as in JourneyPlanner.
		url = "http://journeyplanner.silverrailtech.com/journeyplannerservice/v2/rest/DataSets/" + dataset + "/";

		location = "StopTimeTable?1=1";
		AddDefault();
		// stop is appended without encoding, so a caller passing an id with reserved characters
		// must encode it first.
		location += "&stop=" + stop;
		location += "&Time=" + getCurrentTimeString();
		location += "&maxTripCount=6";

		method = "TimeTable";
		cache_this = false;

		action_type = "GET";
		String result = ApiComsResult();

		ArrayList<DepartureDetail> departure_board = new ArrayList<DepartureDetail>();

		if (result != null) {
			try {
				JSONObject json = new JSONObject(result);

				// A response without a requested stop yields no departures
				String result_string = json.getString("RequestedStop");
				// The parsed object is discarded. The line serves only as the check, throwing when
				// RequestedStop is absent or not an object.
				new JSONObject(result_string);

				// Without a Trips array this is null and the loop is skipped. A JSONException
				// inside the loop ends it but keeps the departures already built.
				JSONArray trips = getJsonArray(json, "Trips");

				// Build the Array
				if (trips != null && trips.length() > 0) {
					for (int i = 0; i < trips.length(); i++) {
						JSONObject json_jp = trips.getJSONObject(i);
						DepartureDetail board = createDepartureBoardFromSilverRail(json_jp);
						if (board != null) {
							departure_board.add(board);
						}
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		return departure_board;

	}

	/**
	 * Returns null both when the key is missing and when its value is not an array, so a has()
	 * check before the call does not rule out null.
	 */
	public JSONArray getJsonArray(JSONObject jObj, String type) {
		JSONArray jplan;
		jplan = null;
		try {
			jplan = jObj.getJSONArray(type);
		} catch (JSONException e) {
			jplan = null;
		}

		return jplan;
	}
	//
	//
	// NEARBY STOPS
	//
	//
	private ArrayList<Markers> markers = new ArrayList<Markers>();

	/**
	 * Builds a marker from one TransitStopPaths entry, reading Distance and Duration from the
	 * entry and the stop details from its TransitStop object. Position is "lat,lng". For example,
	 * "51.5,-3.2" gives latitude 51.5 and longitude -3.2.
	 */
	public Markers createMarker(JSONObject dat) {

		Markers marker_temp = null;
		String SupportedModes = null;

		try {

			int distance = 0;
			int duration = 0;
			double latitude = 0;
			double longitude = 0;
			String code = null;
			String stop_uid = null;
			String description = null;
			String position = null;
			String zone = null;
			String bearing = null;
			String routes = null;

			if (dat.has("Distance"))
				distance = dat.getInt("Distance");
			if (dat.has("Duration"))
				duration = dat.getInt("Duration");

			// Get the Stops Data
			if (dat.has("TransitStop")) {
				String stop = dat.getString("TransitStop");
				if (stop.length() > 0) {
					JSONObject temp_json = new JSONObject(stop);

					if (temp_json.has("Bearing"))
						bearing = temp_json.getString("Bearing");

					if (temp_json.has("Code"))
						code = temp_json.getString("Code");

					if (temp_json.has("StopUid"))
						stop_uid = temp_json.getString("StopUid");

					if (temp_json.has("Description"))
						description = temp_json.getString("Description");

					if (temp_json.has("Zone"))
						zone = temp_json.getString("Zone");

					if (temp_json.has("SupportedModes"))
						SupportedModes = temp_json.getString("SupportedModes");

					if (temp_json.has("Routes"))
						routes = temp_json.getString("Routes");

					// PArse lat lng.
					if (temp_json.has("Position")) {
						position = temp_json.getString("Position");
						String[] geo = position.split(",");
						latitude = Double.parseDouble(geo[0]);
						longitude = Double.parseDouble(geo[1]);
					}

					// Create the Markers
					if (SupportedModes != null && SupportedModes.length() > 0) {
						if (!SupportedModes.contains("Rail")) {
							marker_temp = new Markers(distance, duration, code, stop_uid, description, latitude,
									longitude, zone, SupportedModes, routes, position, bearing);
						}
					}

				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return marker_temp;

	}

	public ArrayList<Markers> NearbyTransitStops(String location_lat_lng) {

		checkInternet();
		url = jp;
		// Each call returns only the stops of its own answer.
		markers = new ArrayList<Markers>();

		// Create the Location string for Silver Rail.
		location = "NearbyTransitStops?1=1";
		AddDefault();
		// The coordinate text is appended as given, in whatever lat,lng form the service expects.
		location += "&geoCoordinate=" + location_lat_lng;
		location += "&maximumStopsToReturn=35";
		location += "&walkSpeed=45";
		method = "NearbyTransitStops";

		cache_this = false;

		action_type = "GET";
		String json = ApiComsResult();

		// Create the object if theres data.
		if (json != null) {

			try {

				JSONObject json_object = new JSONObject(json);

				// Check if we have nearby stops
				if (json_object.has("TransitStopPaths")) {

					// Get the Nearby Transit Stops
					JSONArray stop_paths_json_array = null;
					stop_paths_json_array = getJsonArray(json_object, "TransitStopPaths");

					// Build the Array
					if (stop_paths_json_array != null && stop_paths_json_array.length() > 0) {
						for (int i = 0; i < stop_paths_json_array.length(); i++) {
							JSONObject json_jp = stop_paths_json_array.getJSONObject(i);

							// Create a marker if its valid data
							Markers _marker = createMarker(json_jp);
							// createMarker already drops any mode string that contains "Rail".
							// This test adds a case-insensitive exact match, so a stop serving
							// only "rail" is excluded as well.
							if (_marker != null && _marker.getsupportedmodes() != null
									&& !_marker.getsupportedmodes().equalsIgnoreCase("Rail")) {
								markers.add(_marker);
							}

						}
					}
				} else {
					// No Nearby stops
					Error_message = "No stops found";

				}

			} catch (JSONException e) {

			}

		}

		return markers;
	}

	//
	//
	// SUGGESTIONS
	//
	//
	private ArrayList<Suggestions> suggestions = new ArrayList<Suggestions>();
	/**
	 * The encoded query text is appended directly after this prefix.
	 */
	private String auto_suggest_url = "http://www.transit-app.example/sd-ajax/localities-suggest.php?s=";

	/**
	 * Two lat,lng corners separated by "|". geocodeResult URL-encodes the whole string before
	 * putting it in the query.
	 */
	private String bounds = "51.3749686,-5.6700973|53.4356935,-2.6497994";
	/**
	 * A template whose {REPLACE} and {BOUNDS} placeholders geocodeResult fills. The field itself
	 * is never changed, because the replacements are made on the copy held in url.
	 */
	private String geocode_search = "http://maps.googleapis.com/maps/api/geocode/json?address={REPLACE}&bounds={BOUNDS}&components=country:GB&sensor=false";

	/**
	 * All seven keys are required. If any one is missing, getString throws and null is returned.
	 */
	public Suggestions createSuggestions(JSONObject dat) {

		Suggestions suggestion_temp = null;

		try {

			String localz_id = dat.getString("localz_id");
			String name = dat.getString("name");
			String actual_name = dat.getString("actual_name");
			String actual_county = dat.getString("actual_county");
			String latitude = dat.getString("latitude");
			String longitude = dat.getString("longitude");
			String weighting_id = dat.getString("weighting_id");

			// Create Objkect
			suggestion_temp = new Suggestions(localz_id, name, actual_name, actual_county, latitude, longitude,
					weighting_id);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return suggestion_temp;

	}

	//
	// Create Suggestions from Google Geocode API.
	//
	public Suggestions CreateSuggestionFromGeocode(JSONObject jObj, String original_name) {

		// Takes lat and lng from geometry.location and the text of formatted_address. The
		// address_components read only requires that key to exist. The id is always "1", county
		// and weighting are null, and the latitude becomes text by concatenation, so 51.5 gives
		// "51.5".
		Suggestions suggestion_temp = null;

		try {

			String geometry_ = jObj.getString("geometry");
			String location_ = null;

			jObj.getString("address_components");
			String address_ = jObj.getString("formatted_address");

			JSONObject geometry_obj = new JSONObject(geometry_);
			location_ = geometry_obj.getString("location");

			JSONObject location = new JSONObject(location_);
			String latitude_ = "" + location.getDouble("lat");
			String longitude_ = "" + location.getDouble("lng");

			suggestion_temp = new Suggestions("1", original_name, address_, null, latitude_, longitude_, null);

		} catch (JSONException e) {
		}

		return suggestion_temp;

	}

	//
	// Geocode Result
	//
	public Suggestions geocodeResult(String original_name) {

		// Appends " Wales" unless the text already contains "wales" in any case or has two or more
		// digits. For example, "Station Road" becomes "Station Road Wales", while "Flat 12 High
		// Street" is left as is.
		String search_text = original_name;

		// Check we have "Wales" in the address string
		if (!search_text.toLowerCase().contains("wales")) {

			if (search_text != null) {
				int count = 0;
				for (int i = 0, len = search_text.length(); i < len; i++) {
					if (Character.isDigit(search_text.charAt(i))) {
						count++;
					}
				}

				// Add WALES not a HOUSE NO.
				if (count < 2) {
					search_text += " Wales";
				}
			}
		}

		checkInternet();
		url = geocode_search;

		String encoded_bounds = bounds;
		try {
			search_text = URLEncoder.encode(search_text, "UTF-8");
			// Encoding turns "|" into %7C and "," into %2C, so the bounds pass as a single query
			// value.
			encoded_bounds = URLEncoder.encode(bounds, "UTF-8");
		} catch (UnsupportedEncodingException e) {

		}

		url = url.replace("{REPLACE}", search_text);

		url = url.replace("{BOUNDS}", encoded_bounds);

		method = "GoogleApiResult";
		cache_this = false;

		action_type = "GET";
		String json = ApiComsResult();

		Suggestions temp_suggestions = null;

		if (json != null) {

			try {

				JSONObject json_object = new JSONObject(json);
				JSONArray results = getJsonArray(json_object, "results");

				// Only the first geocode result is used. Any others are ignored.
				if (results.length() > 0) {
					JSONObject json_ = results.getJSONObject(0);
					temp_suggestions = CreateSuggestionFromGeocode(json_, original_name);
				}

			} catch (JSONException e) {
			}

		}

		return temp_suggestions;

	}

	//
	// Get the Auto Suggest
	//
	public ArrayList<Suggestions> getAddressOptions(String Address) {
		// A null Address queries the bare prefix with an empty term. The response is expected to
		// be a JSON array at the top level, and anything else returns an empty list.
		checkInternet();
		// Each search returns only its own suggestions.
		suggestions = new ArrayList<Suggestions>();

		if (Address != null) {

			try {
				Address = URLEncoder.encode(Address, "UTF-8");
			} catch (UnsupportedEncodingException e) {

			}
			url = auto_suggest_url + Address;

		} else {
			url = auto_suggest_url;
		}

		method = "Suggest";
		cache_this = false;

		action_type = "GET";
		String json = ApiComsResult();

		if (json != null) {
			try {
				JSONArray suggestions_json = new JSONArray(json);

				if (suggestions_json.length() > 0) {

					// A JSONException part-way through the loop ends it, but the suggestions
					// already added are kept.
					for (int i = 0; i < suggestions_json.length(); i++) {
						JSONObject json_jp = suggestions_json.getJSONObject(i);
						Suggestions suggestion = createSuggestions(json_jp);
						// An entry missing a key gives null and is left out.
						if (suggestion != null) {
							this.suggestions.add(suggestion);
						}
					}

				}

			} catch (JSONException e) {

			}
		}

		return suggestions;
	}

	//
	// Create Departure Board from SIlver Rail.
	//
	public DepartureDetail createDepartureBoardFromSilverRail(JSONObject dat) {

		// Reads one entry of a StopTimeTable Trips array. A Headsign overwrites a RouteName in
		// directionname, so RouteName is used only when Headsign is absent. RouteCode becomes the
		// line name, and mode becomes the vehicle mode.
		DepartureDetail departureDetail = null;
		String destination = null;
		String departtime = null;
		String line_name = null, directionname = null, vehiclemode = null;

		try {
			JSONObject summary_ = null;

			if (dat != null) {

				if (dat.has("Summary")) {

					String summary = dat.getString("Summary");

					if (summary != null) {
						summary_ = new JSONObject(summary);

						if (summary_.has("RouteName")) {
							directionname = summary_.getString("RouteName");
						}

						if (summary_.has("Headsign")) {
							directionname = summary_.getString("Headsign");
						}

						if (summary_.has("mode")) {
							vehiclemode = summary_.getString("mode");
						}

						if (summary_.has("RouteCode")) {
							line_name = summary_.getString("RouteCode");
						}

						if (summary_.has("ServiceProvider")) {
							String service_provider_string = summary_.getString("ServiceProvider");
							if (service_provider_string != null) {
								JSONObject service_provider = new JSONObject(service_provider_string);
							}
						}

					}

				}

				if (dat.has("Destination")) {
					String destination_string = dat.getString("Destination");
					if (destination_string != null) {
						JSONObject destination_obj = new JSONObject(destination_string);
						if (destination_obj.has("Name")) {
							destination = destination_obj.getString("Name");
						}
					}
				}

				dat.has("SequenceNumber");

				// Pads a minute-precision time to the full form. For example, "…T09:05" becomes
				// "…T09:05:00.000Z".
				if (dat.has("DepartTime")) {
					// yyyy-MM-ddThh:mm:ss.fffZ
					departtime = dat.getString("DepartTime") + ":00.000Z";
				}

				// Create the departure board object from the JSON.
				departureDetail = new DepartureDetail(null, null, null, departtime, null, directionname, vehiclemode,
						line_name);

			}

		} catch (JSONException e) {
		}

		return departureDetail;

	}

	//
	// Create Departure Board ObjECt
	//
	public DepartureDetail createDepartureBoard(JSONObject dat) {

		// Reads one monitored stop visit of a SIRI stop-monitoring response. Fields that are
		// absent stay null, and a null dat returns null.
		DepartureDetail departureDetail = null;
		String departtime = null;
		String directionname = null, vehiclemode = null, operator_code = null, published_line_name = null;
		String MonitoredCall = null;
		String MonitoringRef = null;
		String RecordedAtTime = null;

		try {

			JSONObject MonitoredVehicleJourney = null;

			if (dat != null) {

				if (dat.has("MonitoringRef")) {
					MonitoringRef = dat.getString("MonitoringRef");
				}

				if (dat.has("RecordedAtTime")) {
					RecordedAtTime = dat.getString("RecordedAtTime");
				}

				if (dat.has("MonitoredVehicleJourney")) {

					String MonitoredVehicleJourney_string = dat.getString("MonitoredVehicleJourney");

					if (MonitoredVehicleJourney_string != null) {
						MonitoredVehicleJourney = new JSONObject(MonitoredVehicleJourney_string);

						if (MonitoredVehicleJourney.has("VehicleMode")) {
							vehiclemode = MonitoredVehicleJourney.getString("VehicleMode");
						}

						if (MonitoredVehicleJourney.has("DirectionName")) {
							directionname = MonitoredVehicleJourney.getString("DirectionName");
						}

						if (MonitoredVehicleJourney.has("OperatorRef")) {
							operator_code = MonitoredVehicleJourney.getString("OperatorRef");
						}

						if (MonitoredVehicleJourney.has("PublishedLineName")) {

							// PublishedLineName can arrive as a number or as text. An Integer is
							// converted, so 4 gives "4".
							if (MonitoredVehicleJourney.get("PublishedLineName") instanceof Integer) {
								int published_line = MonitoredVehicleJourney.getInt("PublishedLineName");
								published_line_name = Integer.toString(published_line);
							} else {
								published_line_name = MonitoredVehicleJourney.getString("PublishedLineName");
							}
						}

						if (MonitoredVehicleJourney.has("MonitoredCall")) {
							MonitoredCall = MonitoredVehicleJourney.getString("MonitoredCall");
							if (MonitoredCall != null) {

								JSONObject MonitoredCall_object = new JSONObject(MonitoredCall);
								// Uses the aimed (timetabled) departure from MonitoredCall as the
								// departure time.
								if (MonitoredCall_object.has("AimedDepartureTime")) {
									departtime = MonitoredCall_object.getString("AimedDepartureTime");
								}

							}

						}

					}

				}

				departureDetail = new DepartureDetail(MonitoringRef, RecordedAtTime, null, departtime, operator_code,
						directionname, vehiclemode, published_line_name);

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return departureDetail;

	}

	public ArrayList<DepartureDetail> DepartureBoard(String StopRef) {

		checkInternet();
		ArrayList<DepartureDetail> departure_boards = new ArrayList<DepartureDetail>();

		// Builds a SIRI StopMonitoring request. The dataset prefix is stripped, so "UKWales:5710X"
		// is sent as "5710X". A null StopRef sends the fixed code shown.
		String SOAP = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><Siri version=\"1.0\" xmlns=\"http://www.siri.org.uk/\">"
				+ "<ServiceRequest>"
				+ "<RequestTimestamp>2014-07-01T15:09:12Z</RequestTimestamp>"
				+ "<RequestorRef>YOUR_REQUESTOR_REF</RequestorRef>"
				+ "<StopMonitoringRequest version=\"1.0\">"
				+ "<RequestTimestamp>2015-07-01T15:09:12Z</RequestTimestamp>"
				+ "<MessageIdentifier>12345</MessageIdentifier>"
				+ "<MonitoringRef>"
				+ (StopRef != null ? StopRef.replace("UKNational:", "").replace("UKWales:", "") : "5710AWA11092")
				+ "</MonitoringRef>"
				+ "</StopMonitoringRequest>" + "</ServiceRequest>" + "</Siri>";
		url = "http://nextbus.mxdata.co.uk/nextbuses/1.0/1";

		// b64 must be set before setSoapMsg runs, because setSoapMsg reads it for the
		// Authorization header. url holds the complete address here and goes straight to
		// setSoapMsg, not through ApiComsResult.
		action_type = "POST";

		// Authentication
		b64 = Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);

		// Lets do a Post Request Here, retrying when the call fails
		String jsonString = setSoapMsg(url, SOAP);

		// setSoapMsg returns null only when an exception occurred. Each retry runs only after such
		// a failure, giving at most three attempts.
		if (jsonString == null) {
			jsonString = setSoapMsg(url, SOAP);
		}

		if (jsonString == null) {
			jsonString = setSoapMsg(url, SOAP);
		}

		return departure_boards;

	}

	/**
	 * Logs text longer than 4000 characters in separate 4000-character chunks. For example, 9000
	 * characters log as 4000, 4000 and 1000. The recursion depth grows with the length.
	 */
	public static void longInfo(String str) {
		if (str.length() > 4000) {
			Log.i("JSON", str.substring(0, 4000));
			longInfo(str.substring(4000));
		} else
			Log.i("JSON", str);
	}

	public String setSoapMsg(String urlString, String SOAP) {

		HttpURLConnection connection = null;
		DataOutputStream wr = null;
		String SOAPAction = "run";

		try {

			// serverUrl may swap the scheme and host, leaving the path unchanged.
			URL url = new URL(serverUrl(urlString));
			connection = (HttpURLConnection) url.openConnection();

			// specify the post method
			connection.setRequestMethod("POST");

			// add the headers
			connection.setRequestProperty("SOAPAction", SOAPAction);
			connection.setRequestProperty("Authorization", "basic " + b64);

			// No Cache
			connection.setUseCaches(false);
			// Set the output and input streams
			connection.setDoInput(true);
			connection.setDoOutput(true);

			//
			// Send SOAP Message to SOAP Server
			//
			wr = new DataOutputStream(connection.getOutputStream());
			wr.writeBytes(SOAP);
			wr.flush();
			wr.close();

			//
			// Process XML Response from SOAP Server
			//
			// Get Response
			int responseCode = connection.getResponseCode();

			InputStream is = null;
			// Codes above 400 return the error stream's body in the same way as a result, so the
			// caller receives that text rather than null.
			if (responseCode <= 400) {
				is = connection.getInputStream();
			} else {
				is = connection.getErrorStream();
			}
			return convertStreamToString(is);

		} catch (Exception e) {
			// Any failure, including in the connection, write or read, yields null. DepartureBoard
			// treats that null as the signal to retry.
			return null;
		} finally {
			// close the connection
			if (connection != null) {
				// The body has already been read into a string, so disconnecting here does not
				// affect the returned value.
				connection.disconnect();
			}

		}

	}

	private String convertStreamToString(InputStream is) {
		// The delimiter "\\A" matches only at the start of input, so next() returns the whole
		// stream as one token. An empty stream gives "".
		java.util.Scanner scanner = new java.util.Scanner(is, "UTF-8").useDelimiter("\\A");
		return scanner.hasNext() ? scanner.next() : "";
	}

	// A test points every service at a stand-in server with -Dpelvodex.server=http://127.0.0.1:PORT/;
	// the address keeps its path and query, only the scheme and host are replaced.
	public static String serverUrl(String address) {
		String server = System.getProperty("pelvodex.server", null);
		// The matched "/" after the host is removed, so the property value must end in "/". An
		// address with no "/" after its host is returned unchanged. replaceFirst treats "$" and
		// "\" in the replacement specially.
		return server == null ? address : address.replaceFirst("^https?://[^/]+/", server);
	}

	// The SilverRail calls put their base (ending in "/") in url and the path and query in
	// location; the other calls put the whole address in url.
	public String ApiComsResult() {
		HttpURLConnection connection = null;
		try {
			// For example, a base "…/DataSets/UKWales/" and a location of "JourneyPlan?1=1&…" join
			// into one address. Any status that makes getInputStream throw, like any other
			// IOException, including an invalid action_type, returns null.
			connection = (HttpURLConnection) new URL(serverUrl(url.endsWith("/") ? url + location : url)).openConnection();
			connection.setRequestMethod(action_type);
			return convertStreamToString(connection.getInputStream());
		} catch (IOException e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	public void CreateFare(JSONObject dat) {
	}

	public void CreateLocation(JSONObject dat) {
	}

}
