/*
 * Binds DepartureDetail entries to departure_item rows showing the published line name, the
 * direction name and a departure time. The constructor reads lang_id from the SETTINGS preferences
 * once and picks the label m and the fallback word by it, so a language change shows only in a new
 * adapter. getView prefers the expected time over the aimed one and passes it with m through
 * OldMyApp.convertHoursMinutesdeptNew.
 */
package com.pelvodex.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvodex.activity.R;
import com.pelvodex.globals.OldMyApp;

import java.util.ArrayList;

import objects.DepartureDetail;

public class DepartureAdapter extends BaseAdapter {
private Activity  activity; 
	
	private ArrayList<DepartureDetail> data; 

    private static SharedPreferences shared_preferences;

    private Typeface gorditta_medium,gorditta_regular;

    /**
     * A value of 1 selects the _eng resources and the English fallback word; any other value,
     * including the default 0 when the key is absent, selects the _cy ones.
     */
    private int lang_id;
    private Context context;
    
    private String m;
    
    public DepartureAdapter(Activity activity,ArrayList<DepartureDetail> data)
	{	
		 this.activity = activity; 
		 this.context = activity.getApplicationContext();
		 this.data = data;
		 shared_preferences = activity.getBaseContext().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
		 lang_id = shared_preferences.getInt("lang_id", 0);
		 gorditta_medium = Typeface.createFromAsset(activity.getAssets() , "fonts/gorditamedium-webfont.ttf");
		 gorditta_regular = Typeface.createFromAsset(activity.getAssets() , "fonts/gorditaregular-webfont.ttf");
		 
		 if(lang_id == 1)
		 {
			 m = activity.getResources().getString(R.string.m_eng);
 
		 }
		 else
		 {
			 m = activity.getResources().getString(R.string.m_cy); 

		 }
	}
 
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view;
		DepartureAdapterView adapter;
		
		// This local hides the data field; the list itself is read through getItem.
		DepartureDetail data = (DepartureDetail) getItem(position);

		String publishedLineName = data.getPublishedLineName();
		String directionName = data.getDirectionName();
		String departureTime = "";
		
		// An expected time wins when present; otherwise the aimed time is used, which may itself
		// be null.
		if(data.getExpectedDepartureTime()!=null)
		{
			departureTime = data.getExpectedDepartureTime();
		}
		else
		{
			departureTime =  data.getAimedDepartureTime();   
		}
		
        if(departureTime!=null)
        {
        	departureTime = OldMyApp.convertHoursMinutesdeptNew(departureTime, m);
        }   
		// A null time, whether from both sources or from the conversion, is replaced by a fixed
		// word chosen by lang_id.
		if(departureTime == null || departureTime.length() < 0)
		{
			if(lang_id == 1)
			{
				departureTime = "due" ;
			}
			else
			{
				departureTime = "ddyledus" ;
			}
		}
		
		// A new row is inflated and its three views are cached in the tag only once. Reused rows
		// get every typeface and text set again, so nothing from the previous item survives.
		if(convertView == null)
		{
			LayoutInflater inflater =  activity.getLayoutInflater();
			view = inflater.inflate(R.layout.departure_item, null);
			adapter = new DepartureAdapterView();
			adapter.bus_stop = (TextView) view.findViewById(R.id.bus_stop); 
			adapter.heading_to = (TextView) view.findViewById(R.id.heading_to);
			adapter.time = (TextView) view.findViewById(R.id.time);
			view.setTag(adapter);
		} 
		else {
            	
            view = convertView;
            adapter = (DepartureAdapterView) view.getTag();
        }
		 
		adapter.bus_stop.setTypeface(gorditta_medium);
		adapter.heading_to.setTypeface(gorditta_medium);
		adapter.time.setTypeface(gorditta_regular);
		
		adapter.bus_stop.setText(publishedLineName);
		adapter.heading_to.setText(directionName);
		adapter.time.setText(departureTime);
		
		
		return view;
	}
	
	static protected class DepartureAdapterView 
	{
	    protected TextView bus_stop;
	    protected TextView heading_to;
	    protected TextView time;
	}
}
