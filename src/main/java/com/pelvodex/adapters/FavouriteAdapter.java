/*
 * Lists saved favourite stops as favourite_item rows. When type is negative, a tap opens
 * BusStopsActivity for that stop and a long press asks whether to delete it. One yes/no dialog is
 * built in the constructor with texts chosen by lang_id and is reused for every delete. DeleteFav
 * shows it and rebinds the two buttons each time, so only the latest row's handlers are live. A
 * confirmed delete removes the entry from Items and from the stored favourites through
 * OldMyApp.deleteFav, then refreshes the list.
 */
package com.pelvodex.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvodex.activity.BusStopsActivity;
import com.pelvodex.activity.R;
import com.pelvodex.globals.OldMyApp;

import java.util.ArrayList;

import objects.Favourite;

public class FavouriteAdapter extends BaseAdapter{
	
	/**
	 * Replaced by the list passed to the constructor. That list is then edited in place on delete,
	 * so the caller's list shrinks too.
	 */
	private ArrayList<Favourite> Items = new ArrayList<Favourite>();
	private Activity activity;
	private Context context;
	private LayoutInflater inflater;
	private int lang_id;
	/**
	 * Fixed at construction: a negative value gives every row the tap and long-press handlers, and
	 * any other value gives none.
	 */
	private int type;
 	private SharedPreferences shared_preferences;
 	private TextView error_txt;
 	private Boolean select;
 	
	private View dialoglayout;
	private Button yes,no;
 	private AlertDialog builder;
 	
 	private String error_message,yes_txt,no_txt;
 	
	public FavouriteAdapter(Activity activity , Context context,ArrayList<Favourite> favs,Boolean select,int type)
 	{	
		this.activity = activity;
		this.context = context;
		this.Items = favs;
		this.type = type;
		this.select = select;
		shared_preferences = activity.getBaseContext().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
		lang_id = shared_preferences.getInt("lang_id", 0);
		inflater = activity.getLayoutInflater();  
		dialoglayout = activity.getLayoutInflater().inflate(R.layout.dailog_yes_no, null);
		error_txt = (TextView) dialoglayout.findViewById(R.id.error_txt);
		yes = (Button) dialoglayout.findViewById(R.id.btn_yes);
		no = (Button) dialoglayout.findViewById(R.id.btn_no);
		if (lang_id == 1) 
		{ 
			yes_txt =  activity.getResources().getString(R.string.yes_eng); 
			no_txt =  activity.getResources().getString(R.string.no_eng);
 			error_message =  activity.getResources().getString(R.string.popup_eng);
		}
		else
		{ 
			yes_txt =  activity.getResources().getString(R.string.yes_cy);
			no_txt =  activity.getResources().getString(R.string.no_cy);
 			error_message =  activity.getResources().getString(R.string.popup_cy);
		}
		yes.setText(yes_txt);
		no.setText(no_txt);
		builder = new AlertDialog.Builder(activity).create();
		builder.setCancelable(false);
		builder.requestWindowFeature(Window.FEATURE_NO_TITLE);  
		builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// The view is set with zero spacing on a transparent window background, so only
		// dailog_yes_no's own layout shows.
		builder.setView(dialoglayout, 0, 0, 0, 0);


  	 }
	
	public int getCount() {
        return Items.size();
    }
	public Object getItem(int position) {
        return Items.get(position);
    }
	static protected class FavouriteAdapterrView {
	    protected TextView stop_name;
	    protected TextView other_text;
	    protected ImageView image_icon;
	}
	/**
	 * Passes the stop's uid, names and coordinates as extras keyed stopuid, location_name,
	 * location_extra, lat and lon.
	 */
	public void gotoBusStop(Favourite data)
	{
		Intent intent = new Intent(activity , BusStopsActivity.class);
		intent.putExtra("stopuid", data.getstopuid());
		intent.putExtra("location_name", data.getLocation_name());
 		intent.putExtra("location_extra", data.getLocation_name_extra());
		intent.putExtra("lat", data.getLat());
		intent.putExtra("lon", data.getLon()); 
		activity.startActivity(intent);
	}
	/**
	 * The listeners capture position, v and StopUID. v is the long-pressed row, whose grey
	 * background the No handler resets.
	 */
	public void DeleteFav(final int position,final View v,final String StopUID)
	{
		final View row = v;
		OldMyApp.FluryEvent(context,"Favourites - Favourite Deleted","Favourites - Favourite Deleted");
 		error_txt.setText(error_message);
 		builder.show();
		
		// Setting a listener replaces the one from an earlier call, since the buttons are shared
		// by all rows.
		no.setOnClickListener(new View.OnClickListener() {
 			public void onClick(View view) {
 				// Setting a background drawable can replace a view's padding with the drawable's
 				// own, so the bottom padding is reapplied on all four sides afterwards; a bottom
 				// padding of 12 gives 12 on each side.
 				int p = v.getPaddingBottom();
 				v.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.bord_bottom_leg));
 				v.setPadding(p, p, p, p);
 				builder.dismiss();
    	 	}
  		});
  		yes.setOnClickListener(new View.OnClickListener() {
 			public void onClick(View v) {
 				// position is the one captured when the row was bound. The entry is removed from
 				// both the list and the stored favourites before the refresh. The row gets its
 				// bordered background back, as with No, since the list reuses it for another one.
 				int p = row.getPaddingBottom();
 				row.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.bord_bottom_leg));
 				row.setPadding(p, p, p, p);
 				Items.remove(position); 
 				OldMyApp.deleteFav(context,StopUID);    
   	 			notifyDataSetChanged();
   	 			builder.dismiss();
    	 	}
  		});
		 
	}  
	/**
	 * Rows are recycled through the tag holder. stop_name and other_text are set on every bind,
	 * and the listeners below are set again so they capture this row's position and data.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		View view;
		FavouriteAdapterrView adapter;
		final Favourite data = (Favourite) getItem(position);
		final String StopUID =  data.getstopuid();
 		String location_name_extra  = data.getLocation_name_extra();
		// Trimmed only when non-empty. A null value empties other_text, which a reused row may hold.
		if(location_name_extra!=null && location_name_extra.length() > 0)
		{
			location_name_extra = location_name_extra.trim();
		}
 		if(convertView == null)
		{
			view = inflater.inflate(R.layout.favourite_item, null);
			adapter = new  FavouriteAdapterrView();
 			adapter.other_text = (TextView) view.findViewById(R.id.other_text);
			adapter.stop_name = (TextView)view.findViewById(R.id.stop_name);
 			adapter.image_icon = (ImageView) view.findViewById(R.id.image_icon ); 
			view.setTag(adapter);
		} 
		else {
            	
            view = convertView;
            adapter = (FavouriteAdapterrView) view.getTag();
        }
		adapter.stop_name.setText(data.getLocation_name());     
		
		
		if(location_name_extra!=null)adapter.other_text.setText(location_name_extra); 
		else adapter.other_text.setText("");
		
 	 	if(type < 0)
		{
 			view.setOnLongClickListener(new View.OnLongClickListener() {
 				public boolean onLongClick(View view) 
 				{
 					// The row stays grey while the prompt is open. Yes and No restore its bordered
 					// background. true consumes the press, so the touch that ends it opens no stop.
 					view.setBackgroundColor(Color.parseColor("#DDDDDD"));
 		 			DeleteFav(position,view,StopUID);
 		 			return true;
 		 		}
			});
 			// A tap logs an event through OldMyApp.FluryEvent before opening the stop with this
 			// row's bound Favourite.
 			view.setOnClickListener(new View.OnClickListener() {
 				public void onClick(View Item)
 				{

 					OldMyApp.FluryEvent(context,"Favourite - Favourite Selected to view","Favourite - Favourite Selected to view");
 					gotoBusStop(data);
 				}	
			}); 
		}
		return view;
	}
	public long getItemId(int position) {
        return position;
    }
	
	

}
