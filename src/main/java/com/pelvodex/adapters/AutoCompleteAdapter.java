package com.pelvodex.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.pelvodex.activity.R;

import java.util.ArrayList;

import objects.Suggestions;

/**
 * Adapter for autocomplete suggestions backed by items. Each row shows the actual name above the
 * name, and the filter matches on the actual name only.
 */
public class AutoCompleteAdapter extends BaseAdapter implements Filterable {

	private ArrayList<Suggestions> items;
	
	private ArrayList<Suggestions> suggestions;
	 
	private LayoutInflater inflater;
	
	private ArrayList<Suggestions> objects;
	
	private Activity activity;
	
	private Typeface gorditta_medium,gorditta_regular;
	
	public AutoCompleteAdapter(Activity activity , ArrayList<Suggestions> items)
 	{	
		 this.inflater = activity.getLayoutInflater();
		 gorditta_medium = Typeface.createFromAsset(activity.getAssets() , "fonts/gorditamedium-webfont.ttf");
		 gorditta_regular = Typeface.createFromAsset(activity.getAssets() , "fonts/gorditaregular-webfont.ttf");
	 	 this.items = items;
	 	 this.activity = activity;  	 	 
 	}

	/**
	 * Replaces the backing list and drops an earlier filter's result, but does not call
	 * notifyDataSetChanged, so the caller must do that for the view to refresh.
	 */
	public void SetItems(ArrayList<Suggestions> items)
	{	 
 	 	 this.items = items;
 	 	 this.objects = null;
	}

	// objects holds the filtered list once a filter has narrowed it; until then rows come from items.
 	public  int getCount() {
        return (objects != null ? objects : items).size();
    }


    public  Object getItem(int position) {
        return (objects != null ? objects : items).get(position);
    }


    public long getItemId(int position) {
        return 0;
    }


    /**
     * Reuses convertView and its tagged holder when one is given. Typefaces are set on every bind,
     * not only on inflation.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;
        AutoCompleteView adapter;

        Suggestions data = (Suggestions) getItem(position);

         if (convertView == null) {
            view = inflater.inflate(R.layout.autocomplete_item, null);
            adapter = new AutoCompleteView();

            adapter.name = (TextView) view.findViewById(R.id.textViewItem);
            adapter.content  = (TextView) view.findViewById(R.id.content);
            view.setTag(adapter);
         } else {
            view = convertView;
            adapter = (AutoCompleteView) view.getTag();
         }
         adapter.name.setTypeface(gorditta_medium);
         adapter.content.setTypeface(gorditta_regular);
         adapter.name.setText(data.getactual_name());
         adapter.content.setText(data.getname());
         return view;
    }
    

	static protected class AutoCompleteView {
		
	    protected TextView name;
	    protected TextView content;

	}
	public Filter getFilter()
	{
		    	return new MyFilter();
           
  	 }
	/**
	 * Filter runs performFiltering on a worker thread and publishResults on the UI thread.
	 */
	private class MyFilter extends Filter {

	        @Override
	        protected FilterResults performFiltering(CharSequence constraint) {
	               // A null or empty constraint returns the items list itself, not a copy, with
	               // its full size.
	               FilterResults results = new FilterResults();
	                // We implement here the filter logic
	                if (constraint == null || constraint.length() == 0) {
	                       // No filter implemented we return all the list
	                       results.values =items;
	                       results.count = items.size();
	                }
	                else {
	                       // We perform filtering operation
	                	ArrayList<Suggestions> filtered = new ArrayList<Suggestions>();
		                    for (int i = 0; i < items.size(); i++)
		                    {
		                           // Matching is a case-insensitive substring test, so "abc"
		                           // matches "xABCy".
		                           if (items.get(i).getactual_name().toUpperCase().contains(constraint.toString().toUpperCase()))
		                          {
		                                  filtered.add(items.get(i));
		                           }
		                    }
		                      results.count = filtered.size();
		                      results.values = filtered;
	                   }
	                      
	                                           
	                return results;
	        }
	        @Override
	        protected void publishResults(CharSequence constraint,FilterResults results)
	        {
	               // Now we have to inform the adapter about the new list filtered
	               ArrayList<Suggestions> filtered = (ArrayList<Suggestions>) results.values;
	               // A non-empty result becomes the shown list; an empty one shows the whole list
	               // again. getCount and getView read objects when it is set.
	               if (filtered == null || filtered.isEmpty()) {
	                       // no filter
	            	   objects = null;
	               } else {
	                       // not empty
	            	   objects = (ArrayList<Suggestions>) results.values; 
	            	   
	               }
	               
                
               // publishResults is already on the UI thread, so this runnable runs at once.
               activity.runOnUiThread(new Runnable() {
                   public void run() {
                	   notifyDataSetChanged();
                   }
               });
	      }
	  }
	
}
