/*
 * Backs a list of saved stops in which each Favourite row shows only its location name. It also
 * offers two public actions. gotoBusStop opens BusStopsActivity for a stop. DeleteFav asks for
 * confirmation in a yes/no dialog built once in the constructor, and on yes removes the row from
 * the list, deletes it through OldMyApp.deleteFav and redraws the list. The dialog's labels and
 * prompt follow the lang_id stored in the SETTINGS preferences at construction time.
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
import android.widget.TextView;

import com.pelvodex.activity.BusStopsActivity;
import com.pelvodex.activity.R;
import com.pelvodex.globals.OldMyApp;

import java.util.ArrayList;

import objects.Favourite;

public class RecentAdapter extends BaseAdapter {

    /**
     * Row holder kept in each row view's tag, so a recycled row skips findViewById.
     */
    protected static class FavouriteAdapterrView {
        protected TextView stop_name;
    }
    /**
     * Holds the caller's list reference, not a copy, so a delete made here also shrinks the
     * caller's list.
     */
    private ArrayList<Favourite> Items = new ArrayList<Favourite>();
    private Activity activity;
    private Context context;
    private int type;
    private Boolean select;
    private SharedPreferences shared_preferences;
    private int lang_id;
    private LayoutInflater inflater;
    /**
     * A single dialog reused for every delete prompt; the yes and no fields below are its buttons.
     */
    private AlertDialog builder;
    private View dialoglayout;
    private TextView error_txt;
    private Button yes, no;
    private String yes_txt, no_txt, error_message;

    public RecentAdapter(Activity activity, Context context, ArrayList<Favourite> items, Boolean select, int type) {
        this.activity = activity;
        this.context = context;
        this.Items = items;
        this.type = type;
        this.select = select;
        shared_preferences = activity.getBaseContext().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        // lang_id 1 selects the _eng strings; any other value, including the default 0 when
        // nothing is stored, selects the _cy strings.
        lang_id = shared_preferences.getInt("lang_id", 0);

        inflater = activity.getLayoutInflater();

        // Inflated with no parent because it is handed to the dialog through setView below.
        dialoglayout = activity.getLayoutInflater().inflate(R.layout.dailog_yes_no, null);

        error_txt = (TextView) dialoglayout.findViewById(R.id.error_txt);
        yes = (Button) dialoglayout.findViewById(R.id.btn_yes);
        no = (Button) dialoglayout.findViewById(R.id.btn_no);

        if (lang_id == 1) {
            yes_txt = activity.getResources().getString(R.string.yes_eng);
            no_txt = activity.getResources().getString(R.string.no_eng);
            error_message = activity.getResources().getString(R.string.popup_eng);
        } else {
            yes_txt = activity.getResources().getString(R.string.yes_cy);
            no_txt = activity.getResources().getString(R.string.no_cy);
            error_message = activity.getResources().getString(R.string.popup_cy);
        }
        yes.setText(yes_txt);
        no.setText(no_txt);

        builder = new AlertDialog.Builder(activity).create();

        builder.setCancelable(false);
        // A window feature must be requested before the dialog's content is created, which happens
        // on its first show.
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The four zeros remove the spacing AlertDialog would otherwise put around the custom
        // view.
        builder.setView(dialoglayout, 0, 0, 0, 0);

    }

    public int getCount() {
        return Items.size();
    }

    public Object getItem(int position) {
        return Items.get(position);
    }

    public long getItemId(int position) {
        // The id is just the position, so after a delete the same id can refer to a different
        // favourite.
        return position;
    }

    /**
     * Extras carry the stop's uid, both name fields and its coordinates.
     */
    public void gotoBusStop(Favourite favourite) {
        Intent mainIntent = new Intent(activity, BusStopsActivity.class);
        mainIntent.putExtra("stopuid", favourite.getstopuid());
        mainIntent.putExtra("location_name", favourite.getLocation_name());
        mainIntent.putExtra("location_extra", favourite.getLocation_name_extra());
        mainIntent.putExtra("lat", favourite.getLat());
        mainIntent.putExtra("lon", favourite.getLon());
        activity.startActivity(mainIntent);

    }

    /**
     * Each call replaces both button listeners, so the buttons always act on the latest pos, v and
     * uid rather than those of an earlier prompt.
     */
    public void DeleteFav(final int pos, final View v, final String uid) {

        error_txt.setText(error_message);

        builder.show();

        no.setOnClickListener(view -> {
            int paddingPixel = v.getPaddingBottom();
            // Setting a background can change the view's padding, so the bottom padding read just
            // before is reapplied to all four sides.
            v.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.bord_bottom_leg));
            v.setPadding(paddingPixel, paddingPixel, paddingPixel, paddingPixel);
            builder.dismiss();
        });

        yes.setOnClickListener(view -> {
            // pos must still be a valid index. remove(int) shifts later rows up: deleting position
            // 1 of 3 moves the former position 2 to 1.
            Items.remove(pos);


            OldMyApp.deleteFav(context, uid);

            // Without this the ListView keeps showing the removed row until its next layout.
            notifyDataSetChanged();
            builder.dismiss();
        });

    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        // General ListView optimization code.
        final Favourite fav = (Favourite) this.getItem(position);

        FavouriteAdapterrView holder;
        View view = convertView;

        // A null convertView means no row is available for reuse, so one is inflated and its
        // holder is attached.
        if (convertView == null) {
            holder = new FavouriteAdapterrView();
            view = inflater.inflate(R.layout.recent_item, null);
            holder.stop_name = (TextView) view.findViewById(R.id.stop_name);

            view.setTag(holder);

        } else {

            holder = (FavouriteAdapterrView) convertView.getTag();
        }

        holder.stop_name.setText(fav.getLocation_name());



        return view;
    }

}
