/*
 * Shows one unbroken slice of a list of menu titles as rows with an icon and a name, and starts
 * the screen tied to a row when its name or icon is tapped. The constructor and updateItems keep
 * the items whose index lies between start and end inclusive. The stored start then selects which
 * of two fixed menus navigateTo and getIconFromPosition use: start 0 maps positions to the main
 * screens, and any other start maps them to a short second menu. Positions are counted within the
 * slice, so the row order and the switch cases must agree.
 */
package com.pelvodex.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvodex.activity.BusStopFinderActivity;
import com.pelvodex.activity.FavouritesActivity;
import com.pelvodex.activity.JourneyPlannerActivity;
import com.pelvodex.activity.R;
import com.pelvodex.activity.WebViewHolderActivity;
import com.pelvodex.globals.OldMyApp;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MenuAdapter extends BaseAdapter{

    /**
     * 1 selects the _eng urls and any other value selects the _cy urls; the constructor overwrites
     * this default.
     */
    private int lang_id = 1;
    private ArrayList<String> names;
    private Typeface gorditta_medium;
    private Activity activity;
    private Context context;
    /**
     * Row holder stored as the view's tag, so recycled rows skip the view lookups.
     */
    protected static class MenuAdapterListAdapterView
    {
        protected TextView name;
        protected ImageView grid_icon;
    }
    /**
     * Inclusive index bounds of the slice taken from the full list; start also decides which menu
     * the positions map to.
     */
    private int start;
    private int end;
    private Picasso picasso;

    /**
     * With 11 titles, s 8 and e 10 keep titles 8, 9 and 10 as positions 0 to 2 of the second menu.
     * Bounds past the end of the list just give fewer rows, and e below s gives none. The font is
     * loaded from assets once here and reused by every row.
     */
    public MenuAdapter(Activity a, ArrayList<String> items, int lang_ids, int s, int e){
        gorditta_medium = Typeface.createFromAsset(a.getAssets(), "fonts/gorditamedium-webfont.ttf");
        start = s;
        end = e;
        ArrayList<String> n = new ArrayList<>();
        for (int i = 0; i<items.size(); i++){
            if (i >= start && i <= end){
                n.add(items.get(i));
            }
        }
        names = n;
        activity = a;
        context = a;
        lang_id = lang_ids;
        // A single Picasso instance for the adapter, used to load the icons by resource id.
        picasso = Picasso.with(a);
    }

    /**
     * Changes only which url set later taps use; row text comes from the titles, so rows already
     * drawn do not change.
     */
    public void setLangId(int lang_id) {
        this.lang_id = lang_id;
    }

    /**
     * Rebuilds and replaces the slice the same way the constructor does. It does not call
     * notifyDataSetChanged, so the list shows the new slice only after that call or a redraw.
     */
    public void updateItems(ArrayList<String> items, int s, int e){
        start = s;
        end = e;
        ArrayList<String> n = new ArrayList<>();
        for (int i = 0; i < items.size(); i++){
            if (i >= start && i <= end){
                n.add(items.get(i));
            }
        }
        names = n;
    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }
    /**
     * Builds an intent for the tapped row and starts it, passing the row's title as the title
     * extra for the target screen. The event is logged before the switch, so a tap that matches no
     * case is still logged even though nothing opens.
     */
    public void navigateTo(int position, String title){
        Intent intent = null;
        OldMyApp.FluryEvent(context, "Home - navigated to " + title, "Home - navigated to " + title);
        // With start 0, positions 0 to 7 open the planner, the timetable page, the stop finder,
        // the disruptions page, favourites, the flights page, the mobile content page and the
        // feedback page. Positions above 7 leave intent null.
        if (start == 0){
            switch (position){
                case 0: {
                    intent = new Intent(activity, JourneyPlannerActivity.class);
                    intent.putExtra("title", title);
                    break;
                }
                case 1:{
                    intent = new Intent(activity, WebViewHolderActivity.class);
                    if(lang_id == 1){
                        intent.putExtra("url", activity.getResources().getString(R.string.timetable_eng));
                    } else {
                        intent.putExtra("url", activity.getResources().getString(R.string.timetable_cy));
                    }
                    intent.putExtra("title", title);
                    break;
                }
                case 2:{
                    intent = new Intent(activity, BusStopFinderActivity.class);
                    intent.putExtra("title", title);
                    break;
                }
                case 3:{
                    intent = new Intent(activity, WebViewHolderActivity.class);
                    if(lang_id == 1){
                        intent.putExtra("url", activity.getResources().getString(R.string.disruptions_eng));
                    } else {
                        intent.putExtra("url", activity.getResources().getString(R.string.disruptions_cy));
                    }
                    intent.putExtra("title", title);
                    break;
                }
                case 4:{
                    intent = new Intent(activity, FavouritesActivity.class);
                    intent.putExtra("title", title);
                    break;
                }
                case 5:{
                    intent = new Intent(activity, WebViewHolderActivity.class);
                    if(lang_id == 1){
                        intent.putExtra("url", activity.getResources().getString(R.string.flights_url_en));
                    } else {
                        intent.putExtra("url", activity.getResources().getString(R.string.flights_url_cy));
                    }
                    intent.putExtra("title", title);
                    break;
                }
                case 6:{
                    intent = new Intent(activity, WebViewHolderActivity.class);
                    if(lang_id == 1){
                        intent.putExtra("url", activity.getResources().getString(R.string.mobile_content_eng));
                    } else {
                        intent.putExtra("url", activity.getResources().getString(R.string.mobile_content_cy));
                    }
                    intent.putExtra("title", title);
                    break;
                }
                case 7:{
                    intent = new Intent(activity, WebViewHolderActivity.class);
                    if(lang_id == 1){
                        intent.putExtra("url", activity.getResources().getString(R.string.feedback_eng));
                    } else {
                        intent.putExtra("url", activity.getResources().getString(R.string.feedback_cy));
                    }
                    intent.putExtra("title", title);
                    break;
                }
            }
        } else {
            // For any start other than 0, positions 0 to 2 open the twitter, mobile content and
            // feedback pages, and higher positions open nothing.
            if (position == 0) {
                intent = new Intent(activity, WebViewHolderActivity.class);
                if(lang_id == 1){
                    intent.putExtra("url", activity.getResources().getString(R.string.twitter_eng));
                } else {
                    intent.putExtra("url", activity.getResources().getString(R.string.twitter_cy));
                }
                intent.putExtra("title", title);
            } else {
                if (position == 1) {
                    intent = new Intent(activity, WebViewHolderActivity.class);
                    if(lang_id == 1){
                        intent.putExtra("url", activity.getResources().getString(R.string.mobile_content_eng));
                    } else {
                        intent.putExtra("url", activity.getResources().getString(R.string.mobile_content_cy));
                    }
                    intent.putExtra("title", title);
                } else {
                    if (position == 2) {
                        intent = new Intent(activity, WebViewHolderActivity.class);
                        if(lang_id == 1){
                            intent.putExtra("url", activity.getResources().getString(R.string.feedback_eng));
                        } else {
                            intent.putExtra("url", activity.getResources().getString(R.string.feedback_cy));
                        }
                        intent.putExtra("title", title);
                    }
                }
            }
        }
        // A null intent means the position matched no case, and no activity is started.
        if (intent != null){
            activity.startActivity(intent);
        }

    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The title is captured as final so each click listener navigates with its own row's
        // title.
        final String item = (String)getItem(position);

        MenuAdapterListAdapterView holder = null;
        if (convertView == null) {
            holder = new MenuAdapterListAdapterView();

            convertView = activity.getLayoutInflater().inflate(
                    R.layout.menu_list_item, null);

            holder.name = (TextView) convertView
                    .findViewById(R.id.item_name);
            holder.grid_icon = (ImageView) convertView
                    .findViewById(R.id.grid_icon);

            convertView.setTag(holder);
        } else {
            holder = (MenuAdapterListAdapterView) convertView.getTag();
        }
        holder.name.setText(item);
        // The icon is loaded again on every bind, so a recycled row does not keep the icon of its
        // old position.
        getIconFromPosition(position, holder.grid_icon);
        // The name and the icon each get a listener tied to this position. Both are replaced on
        // every bind, so a recycled row always uses its current position.
        holder.name.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                navigateTo(position, item);
            }
        });
        // The typeface is set on every bind, though it is always the same asset font.
        holder.name.setTypeface(gorditta_medium);
        holder.grid_icon.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                navigateTo(position, item);
            }
        });

        return convertView;
    }
    /**
     * Looks up a drawable by name for this position in the current menu and loads it through
     * Picasso. getIdentifier returns 0 when no drawable of that name exists, and id also stays 0
     * for a position that no case covers.
     */
    public void getIconFromPosition(int pos, ImageView icon){
        int id = 0;
        if(start == 0){
            switch (pos){
                case 0:{
                    id = activity.getResources().getIdentifier("planner_icon",
                            "drawable", activity.getPackageName());
                    break;
                }
                case 1:{
                    id = activity.getResources().getIdentifier("timetable_icon",
                            "drawable", activity.getPackageName());
                    break;
                }
                case 2:{
                    id = activity.getResources().getIdentifier("finder_icon",
                            "drawable", activity.getPackageName());
                    break;
                }
                case 3:{
                    id = activity.getResources().getIdentifier("disruptions_icon",
                            "drawable", activity.getPackageName());
                    break;
                }
                case 4:{
                    id = activity.getResources().getIdentifier("favourite_icon",
                            "drawable", activity.getPackageName());
                    break;
                }
                case 5:{
                    id = activity.getResources().getIdentifier("flights_icon",
                            "drawable", activity.getPackageName());
                    break;
                }
                // Positions 6 to 10 of the main menu all use the plane_icon drawable.
                case 6:{
                    id = activity.getResources().getIdentifier("plane_icon",
                            "drawable", activity.getPackageName());
                    break;
                }
                case 7:{
                    id = activity.getResources().getIdentifier("plane_icon",
                            "drawable", activity.getPackageName());
                    break;
                }
                case 8:{
                    id = activity.getResources().getIdentifier("plane_icon",
                            "drawable", activity.getPackageName());
                    break;
                }
                case 9:{
                    id = activity.getResources().getIdentifier("plane_icon",
                            "drawable", activity.getPackageName());
                    break;
                }
                case 10:{
                    id = activity.getResources().getIdentifier("plane_icon",
                            "drawable", activity.getPackageName());
                    break;
                }
            }
        } else {
            // The second-menu icons follow the same order as the second branch of navigateTo:
            // twitter, about and feedback.
            switch (pos){
                case 0:{
                    id = activity.getResources().getIdentifier("twitter_icon",
                            "drawable", activity.getPackageName());
                    break;
                }
                case 1:{
                    id = activity.getResources().getIdentifier("about_icon",
                            "drawable", activity.getPackageName());
                    break;
                }
                case 2:{
                    id = activity.getResources().getIdentifier("feedback_icon",
                            "drawable", activity.getPackageName());
                    break;
                }

            }
        }
        // Picasso sets the icon on the ImageView, and a new load into the same view replaces an
        // earlier pending one, which matters when rows are recycled quickly.
        picasso.load(id).into(icon);
    }
}
