/*
 * Shows each Fares entry as one fare_item row whose single text view reads the description, a
 * pound sign and the amount, reusing recycled rows through a tag that holds that view.
 */
package com.pelvodex.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvodex.activity.R;

import java.util.ArrayList;

import objects.Fares;

public class FaresAdapter extends BaseAdapter {
	
	private ArrayList<Fares> Items;
 	
	private LayoutInflater inflater;
	
 	private Activity activity;
 	
 	private Context context;
 	
	public FaresAdapter(Activity activity , Context context , ArrayList<Fares> Items)
 	{	
		 this.context = context;
  		 this.activity = activity;
 	 	 this.Items = Items;
		 this.inflater = activity.getLayoutInflater();
	 }
 	
	public int getCount() {
        return Items.size();
    }
	public Object getItem(int position) {
        return Items.get(position);
    }
	/**
	 * The id is the position, so ids follow the list order.
	 */
	public long getItemId(int position) {
        return position;
    }
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view;
		FaresAdapterView adapter;
		
		Fares data = (Fares) getItem(position);
		
		if(convertView == null)
		{
			view = inflater.inflate(R.layout.fare_item, null);
			adapter = new FaresAdapterView();
			adapter.fare = (TextView) view.findViewById(R.id.fare);
  			view.setTag(adapter);
		} 
		else {
            	
            view = convertView;
            adapter = (FaresAdapterView) view.getTag();
        }
		// Example: description "Adult single" and an amount whose string form is 2.50 give "Adult
		// single £2.50"; the amount is appended as its string form, with no rounding or padding
		// here.
		adapter.fare.setText(data.getDescription()+" £"+data.getAmount());
		return view;
	}
	
	static protected class FaresAdapterView 
	{
	    protected TextView fare;
	}
	
}
