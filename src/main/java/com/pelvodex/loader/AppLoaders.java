package com.pelvodex.loader;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.content.AsyncTaskLoader;

import com.pelvodex.http.SilverRailApi;

/**
 * The one loader of the four data screens: args "function_type" picks the SilverRailApi call,
 * "str_identifier" carries its text, and the result is what the screen's onLoadFinished casts to.
 */
public class AppLoaders extends AsyncTaskLoader<Object> {

	private Bundle args;

	public AppLoaders(Context context, Bundle args) {
		super(context);
		this.args = args;
	}

	@Override
	public Object loadInBackground() {

		SilverRailApi sapi = new SilverRailApi(getContext());
		String function_type = args.getString("function_type");
		String str_identifier = args.getString("str_identifier");

		switch (function_type) {
		case "SearchSuggestions":
			return sapi.getAddressOptions(str_identifier);
		case "geocodeResult":
			return sapi.geocodeResult(str_identifier);
		case "JourneyPlanner":
			return sapi.JourneyPlanner(args.getString("from"), args.getString("to"), args.getString("date"),
					args.getString("to_location"), args.getString("from_location"), args.getString("api_time"),
					args.getInt("depart"), args.getInt("transport_type"), args.getInt("max_changes"),
					args.getInt("walkspeed"));
		case "BusStopFinder":
			return sapi.NearbyTransitStops(str_identifier);
		case "BusStops":
			return sapi.StopTimeTable(str_identifier);
		default:
			return null;
		}
	}

}
