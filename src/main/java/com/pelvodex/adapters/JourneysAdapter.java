/*
 * Shows each journey from a JourneyPlannerData result as a row with its depart and arrive times,
 * its length, its number of changes and an icon for each travel mode it uses. The constructor
 * reads lang_id from the SETTINGS preferences and picks the labels changes, hr, m, depart and
 * arrive from the _eng resources when it is 1, and from the _cy ones otherwise. getView formats
 * the times and duration through OldMyApp and sets every text and icon on each bind, so recycled
 * rows carry nothing over.
 */
package com.pelvodex.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvodex.activity.R;
import com.pelvodex.globals.OldMyApp;

import java.util.ArrayList;

import objects.JourneyPlannerData;
import objects.Journeys;

public class JourneysAdapter extends BaseAdapter{

	private ArrayList<Journeys> item_list = new ArrayList<Journeys>();

 	private Activity activity;
 	
 	private Context context;
 	
 	private String changes,hr,m,depart,arrive;
 	
 	private static SharedPreferences shared_preferences;
 	
 	private int lang_id;
 	
 	
 	public JourneysAdapter(Activity activity, JourneyPlannerData rescource) 
 			{
 		 this.activity = activity;
 		 this.context = activity.getBaseContext();
 		 // The adapter keeps the list returned by getJourney_list, replacing the empty list the
 		 // field starts with.
 		 this.item_list = rescource.getJourney_list();
 		 shared_preferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
 	     lang_id = shared_preferences.getInt("lang_id", 0);

 		 if(lang_id == 1)
 		 {
 		 	changes = activity.getResources().getString(R.string.changes_eng);
 		 	hr = activity.getResources().getString(R.string.hr_eng);
 		 	m = activity.getResources().getString(R.string.m_eng);
 		 	depart = activity.getResources().getString(R.string.depart_eng);
 		 	arrive = activity.getResources().getString(R.string.arrive_eng);
 		 }
 		 else
 		 {
 		 	changes = activity.getResources().getString(R.string.changes_cy);
 		 	hr = activity.getResources().getString(R.string.hr_cy);
 		 	m = activity.getResources().getString(R.string.m_cy);
 		 	depart = activity.getResources().getString(R.string.depart_cy);
 		 	arrive = activity.getResources().getString(R.string.arrive_cy);
 		 }
	}
                    
	public int getCount() {    
 	     return item_list.size();
 	}
    
	public Object getItem(int position) {     
         return item_list.get(position);
 	}
	static protected class JourneysAdapterView 
	{
	    protected TextView times,time_changes;
	    protected ImageView walker_icon,bus_icon,train_icon;    
	}

	public long getItemId(int position) 
{
         return position;
  	}
    
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View view;
		JourneysAdapterView adapter;
 		Journeys data = (Journeys) getItem(position);


 		// Each time is converted with its label through OldMyApp.convertDateAdapterDate and then
 		// joined as depart > arrive.
 		String arrive_time = OldMyApp.convertDateAdapterDate(data.getArriveTime(), arrive,context);
        String depart_time = OldMyApp.convertDateAdapterDate(data.getDepartTime(), depart,context); 
  		
 		ArrayList<String> list = data.getModes(); 
 		
 		String time = depart_time+" > "+arrive_time;
 		
 		// The duration in minutes is converted with the hr and m labels, then the change count and
 		// the changes label follow, each after a space: 2 changes gives "<duration> 2 <changes
 		// label>".
 		String time_changes = OldMyApp.convertHoursMinutes(data.getDurationMins(), hr, m,context)+" "+data.getChangeCount()+" "+changes;      
       
		if(convertView == null)
		{
			LayoutInflater inflater =  activity.getLayoutInflater();
			view = inflater.inflate(R.layout.journey_planner_item_journey, null);
			adapter = new JourneysAdapterView();
			adapter.time_changes = (TextView)view.findViewById(R.id.time_changes);
			adapter.times = (TextView) view.findViewById(R.id.times);
			
			adapter.walker_icon = (ImageView) view.findViewById(R.id.walker_icon);
			adapter.bus_icon = (ImageView) view.findViewById(R.id.bus_icon);
			adapter.train_icon = (ImageView) view.findViewById(R.id.train_icon);
 		
			// Icons start hidden on a new row, though the mode checks below set each one either
			// way.
			adapter.walker_icon.setVisibility(View.GONE);
			adapter.bus_icon.setVisibility(View.GONE);
			adapter.train_icon.setVisibility(View.GONE);
			
			view.setTag(adapter);    
		}
		else
		{
            
            view = convertView;
            adapter = (JourneysAdapterView) view.getTag();
           
        }
		
		// Mode names are matched exactly and case-sensitively, and Bus and Coach share one icon.
		// Example: modes Walk and Bus show the walker and bus icons and hide the train icon.
		if(list.contains("Walk"))
        adapter.walker_icon.setVisibility(View.VISIBLE);
        
		else
        adapter.walker_icon.setVisibility(View.GONE);
          
		if(list.contains("Bus") || list.contains("Coach"))
        adapter.bus_icon.setVisibility(View.VISIBLE);
        
		else
        adapter.bus_icon.setVisibility(View.GONE);
          
		if(list.contains("Rail"))
        adapter.train_icon.setVisibility(View.VISIBLE);
        
		else
        adapter.train_icon.setVisibility(View.GONE);
 		
		adapter.times.setText(time); 
		adapter.time_changes.setText(time_changes);
		
		return view;    
         
	}
	
}
