/*
 * Turns a list of Leg objects into rows of a journey-details list, one row per leg, and picks each
 * row's icon, labels and visible areas from the leg's mode. The constructor reads lang_id from the
 * SETTINGS preferences once and caches one of two label sets and three mode icons, so a language
 * change only shows in a newly built adapter. getView fills a leg_item row, either freshly
 * inflated or recycled, through a LegsAdapterView holder and wires two taps. The destination area
 * opens MapViewLegActivity with the leg's polyline, and the fares area puts FragmentFares into
 * container_overall when a FragmentManager was given.
 */
package com.pelvodex.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelvodex.activity.MapViewLegActivity;
import com.pelvodex.activity.R;
import com.pelvodex.fragements.FragmentFares;
import com.pelvodex.globals.OldMyApp;

import java.util.ArrayList;

import objects.Fares;
import objects.Leg;

public class LegsAdapter extends BaseAdapter{

    private Activity activity;
    private Context context;
    private FragmentManager fragMan;
    private LayoutInflater mInflater;
    /**
     * Backing list, held by reference and not copied; getCount and getItem read it directly, so
     * the caller's changes show once the list redraws.
     */
    private ArrayList<Leg> Items;
    /**
     * Mode icons are loaded once in the constructor and shared by every row; getView only switches
     * which one an ImageView shows.
     */
    private Drawable walk;
    private Drawable bus;
    private Drawable train;
    private SharedPreferences shared_preferences;
    /**
     * 1 selects the _eng label set; any other value selects the _cy set, including the default 0
     * when the preference is absent.
     */
    private int lang_id;
    private String dep;
    private String arr;
    /**
     * Label strings are fixed at construction from lang_id; getView only copies them into views.
     */
    private String mins;
    private String services;
    private String operator;
    private String view_fares;
    private String from;
    private String to;
    private String take;
    private String metres_txt;
    private String distance_txt;
    private String departing_st;
    private String duration_st;
    private String arriving_st;
    private String bus_st;
    private String walk_st;
    private String train_st;

    /**
     * fm may be null; then goToFares does nothing and taps on the fares area have no effect. The
     * activity supplies the inflater, drawables, resources and preferences, while c is used to log
     * events and to start the map activity.
     */
    public LegsAdapter(Activity a, Context c, ArrayList<Leg> items, FragmentManager fm){
        fragMan = fm;
        Items = items;
        activity = a;
        context = c;
        mInflater = activity.getLayoutInflater();
        walk = activity.getResources().getDrawable(R.drawable.walk_icon_green);
        bus = activity.getResources().getDrawable(R.drawable.bus_icon_green);
        train = activity.getResources().getDrawable(R.drawable.train_icon_green);
        // Preferences come from the activity's base context under the name SETTINGS, and only
        // lang_id is read from them.
        shared_preferences = activity.getBaseContext().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        lang_id = shared_preferences.getInt("lang_id", 0);
        if (lang_id == 1) {
            dep = activity.getResources().getString(R.string.dept_eng);
            arr = activity.getResources().getString(R.string.arr_eng);
            mins = activity.getResources().getString(R.string.mins_eng);
            services = activity.getResources().getString(R.string.service_eng);
            operator = activity.getResources().getString(R.string.operator_eng);
            view_fares = activity.getResources().getString(R.string.veiw_fares_eng);
            from = activity.getResources().getString(R.string.from_eng);
            to = activity.getResources().getString(R.string.to_eng);
            take = activity.getResources().getString(R.string.eng_take);
            departing_st = activity.getResources().getString(R.string.departing_eng);
            duration_st = activity.getResources().getString(R.string.duration_eng);
            arriving_st = activity.getResources().getString(R.string.arriving_eng);
            walk_st = activity.getResources().getString(R.string.walk_eng);
            bus_st = activity.getResources().getString(R.string.eng_bus);
            train_st = activity.getResources().getString(R.string.eng_train);
            // The distance word and unit are literal strings, not resources, so they differ only
            // between the two branches.
            distance_txt = "Distance";
            metres_txt = "metres";
        } else {
            dep = activity.getResources().getString(R.string.dept_cy);
            arr = activity.getResources().getString(R.string.arr_cy);
            mins = activity.getResources().getString(R.string.mins_cy);
            services = activity.getResources().getString(R.string.service_cy);
            operator = activity.getResources().getString(R.string.operator_cy);
            view_fares = activity.getResources().getString(R.string.veiw_fares_cy);
            from = activity.getResources().getString(R.string.from_cy);
            to = activity.getResources().getString(R.string.to_cy);
            take = activity.getResources().getString(R.string.cy_take);
            departing_st = activity.getResources().getString(R.string.departing_cy);
            duration_st = activity.getResources().getString(R.string.duration_cy);
            arriving_st = activity.getResources().getString(R.string.arriving_cy);
            walk_st = activity.getResources().getString(R.string.walk_cy);
            bus_st = activity.getResources().getString(R.string.cy_bus);
            train_st = activity.getResources().getString(R.string.cy_train);
            distance_txt = "Pelter";
            metres_txt = "metr";
        }
    }

    @Override
    public int getCount() {
        return Items.size();
    }

    @Override
    public Object getItem(int position) {
        return Items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain row positions, so they change if the list is reordered.
        return position;
    }
    /**
     * Opens the map for one leg and passes the polyline string as the Polylines extra.
     * FLAG_ACTIVITY_NEW_TASK lets the start work from a context c that is not an activity, and
     * FLAG_ACTIVITY_NO_HISTORY keeps the map off the back stack once the user leaves it.
     */
    public void gotoMapView(String Polylines){
        OldMyApp.FluryEvent(context, "Journey Details - Leg Map Viewed", "Journey Details - Leg Map Viewed");
        Intent intent = new Intent(activity, MapViewLegActivity.class);
        intent.putExtra("Polylines", Polylines);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Shows the fares of one leg by replacing whatever fragment is in container_overall. The
     * transaction goes on the back stack under the name Fares, so Back returns to the journey
     * details.
     */
    public void goToFares(ArrayList<Fares>fares){
        if (fragMan != null) {

            OldMyApp.FluryEvent(context, "Journey Details - Fares Viewed", "Journey Details - Fares Viewed");
            FragmentTransaction ft = fragMan.beginTransaction();

            ft.replace(R.id.container_overall, FragmentFares.newInstance(fares));
            ft.addToBackStack("Fares");
            ft.commit();
        }
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // getItem returns an element of the Leg list, so this cast always matches.
        final Leg item = (Leg)getItem(position);

        // Builds the leg's title from the cached to, services and take labels before the getters
        // below read the leg.
        item.generateJourneyTitle(to, services, take);

        item.getJourneyTitle();
        // Only the last row, at position getCount() - 1, also asks the leg for its end title; with
        // 3 legs only position 2 does.
        if ((getCount() - 1) == position){
            item.getJourneyTitleEnd();
        }

        String DepartTime = item.getDepartTime();
        String ArriveTime = item.getArriveTime();
        String Mode = item.getMode();
        int duration = item.getDurationMinutes();
        int walkDistance = item.getWalkDistanceMetres();
        final String Polylines = item.getPolyline();
        final ArrayList<Fares> fares_list = item.getFares_list();
        // fares_exist becomes true only when the leg has a non-null, non-empty fares list and
        // getFare_exist also reports true. A null or empty list leaves it false without asking the
        // leg.
        Boolean fares_exist = false;
        if (fares_list != null){
            if (fares_list.size() > 0){
                fares_exist = item.getFare_exist();
            }
        }
        String departAtInfo = item.getOriginLocationDescription();
        String stopTitle = item.getDestinationLocationDescription();
        String servicest = item.getServicest();
        String RouteCode = item.getRouteCode();
        final int wheelchair_accessible = item.isWheelchairAccessible();

        // A new row is inflated and its views looked up once, and the holder then rides on the
        // view's tag, so a recycled convertView skips the findViewById calls.
        LegsAdapterView holder = null;
        if (convertView == null) {

            // Inflating with a null parent means the layout parameters on the root of leg_item are
            // not resolved against the list.
            convertView = mInflater.inflate(R.layout.leg_item, null);

            holder = new LegsAdapterView();
            holder.icon = (ImageView)convertView.findViewById(R.id.icon);
            holder.destination_name = (TextView) convertView.findViewById(R.id.destination_name);
            holder.dept_time = (TextView)convertView.findViewById(R.id.dept_time);
            holder.service_label = (TextView) convertView.findViewById(R.id.service_label);
            // The service and view_fares labels are set only when a row is created, because they
            // are the same for every leg.
            holder.service_label.setText(services);
            holder.view_fares = (TextView)convertView.findViewById(R.id.view_fares);
            holder.view_fares.setText(view_fares);
            holder.dept_location = (TextView)convertView.findViewById(R.id.dept_location);
            holder.arr_label = (TextView)convertView.findViewById(R.id.arr_label);
            holder.arr_location = (TextView)convertView.findViewById(R.id.arr_location);
            holder.time = (TextView)convertView.findViewById(R.id.time);
            holder.disabled = (ImageView)convertView.findViewById(R.id.disabled);
            holder.service = (LinearLayout)convertView.findViewById(R.id.service);
            holder.service_tv = (TextView)convertView.findViewById(R.id.service_tv);
            holder.fares = (LinearLayout)convertView.findViewById(R.id.fares);
            holder.time = (TextView)convertView.findViewById(R.id.time);
            holder.service_area = (LinearLayout)convertView.findViewById(R.id.service_area);
            holder.destination = (LinearLayout)convertView.findViewById(R.id.destination);
            holder.departure_area = (LinearLayout)convertView.findViewById(R.id.departure_area);
            holder.departing_label = (TextView) convertView.findViewById(R.id.departing_label);
            holder.deptarting_time = (TextView) convertView.findViewById(R.id.deptarting_time);
            holder.duration_label = (TextView) convertView.findViewById(R.id.duration_label);
            holder.arriving_time = (TextView) convertView.findViewById(R.id.arriving_time);
            holder.arriving_label = (TextView) convertView.findViewById(R.id.arriving_label);
            holder.arriving_area = (LinearLayout) convertView.findViewById(R.id.arriving_area);
            holder.distance_area = (LinearLayout) convertView.findViewById(R.id.distance_area);
            holder.distance_label = (TextView) convertView.findViewById(R.id.distance_label);
            holder.distance_tv = (TextView)convertView.findViewById(R.id.distance_tv);
            convertView.setTag(holder);
        } else {
            holder = (LegsAdapterView)convertView.getTag();

        }
        // The walk distance is the number plus the cached unit; with lang_id 1, a distance of 350
        // shows as 350 metres. The area holding it is only made visible in the fallback mode
        // branch below.
        String distane = walkDistance + " " + metres_txt;
        holder.distance_tv.setText(distane);
        holder.distance_label.setText(distance_txt);
        holder.departing_label.setText(departing_st);
        holder.arriving_label.setText(arriving_st);
        holder.duration_label.setText(duration_st);
        // Listeners are attached again on every bind, so a recycled row opens the map and fares of
        // the leg it now shows. The polyline and item are captured as final locals for this
        // purpose.
        holder.destination.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoMapView(Polylines);

            }
        });
        holder.fares.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToFares(item.getFares_list());
            }
        });
        // Every non-walk mode shows a wheelchair icon. The access icon is used only when
        // isWheelchairAccessible is exactly 1, and any other value shows the no-access icon.
        if (!Mode.equalsIgnoreCase("Walk")){
            holder.disabled.setVisibility(View.VISIBLE);
            if (wheelchair_accessible == 1){
                holder.disabled.setImageResource(R.drawable.wheelchair_access);
            } else {
                holder.disabled.setImageResource(R.drawable.no_wheelchair_access);
            }
        } else {
            holder.disabled.setVisibility(View.GONE);
        }
        if (Mode.equalsIgnoreCase("Walk")){
            holder.fares.setVisibility(View.GONE);
        }
        // This sets the fares area from fares_exist for every mode; the walk branch below hides it
        // again, so walk legs never show fares.
        if (fares_exist){
            holder.fares.setVisibility(View.VISIBLE);
        } else {
            holder.fares.setVisibility(View.GONE);
        }

        // The distance area starts hidden. Only the fallback branch shows it, and that branch
        // covers Walk and any mode that is not Bus, Coach, Rail or underground.
        holder.distance_area.setVisibility(View.GONE);
        if(Mode.equalsIgnoreCase("Bus") || Mode.equalsIgnoreCase("Coach")){
            holder.icon.setImageDrawable(bus);
        } else if(Mode.equalsIgnoreCase("Rail") || Mode.equalsIgnoreCase("underground")){
            holder.icon.setImageDrawable(train);
        } else {

            holder.icon.setImageDrawable(walk);
            holder.distance_area.setVisibility(View.VISIBLE);
        }
        holder.dept_time.setText(from);
        holder.arr_label.setText(to);
        // Each branch sets the visibility of every area because a recycled row may still show the
        // areas of a leg with a different mode.
        if(Mode.equalsIgnoreCase("Walk")){
            holder.fares.setVisibility(View.GONE);
            holder.service_area.setVisibility(View.GONE);
            holder.service.setVisibility(View.GONE);
            holder.departure_area.setVisibility(View.GONE);
            holder.arriving_area.setVisibility(View.GONE);
        } else {
            // Bus and coach rows show the formatted departure and arrival times and label the
            // service as route code then service text; route 12 with service X shows 12 X.
            if (Mode.equalsIgnoreCase("Bus") || Mode.equalsIgnoreCase("Coach")){
                holder.service_area.setVisibility(View.VISIBLE);
                holder.service.setVisibility(View.VISIBLE);
                holder.deptarting_time.setText(OldMyApp.convertDateAdapterDate(DepartTime,null, context));
                holder.arriving_time.setText(OldMyApp.convertDateAdapterDate(ArriveTime,null, context));

                holder.arriving_time = (TextView) convertView.findViewById(R.id.arriving_time);
                holder.arriving_label = (TextView) convertView.findViewById(R.id.arriving_label);
                holder.arriving_area = (LinearLayout) convertView.findViewById(R.id.arriving_area);
                holder.service_tv.setText(RouteCode + " " + servicest);
                holder.departure_area.setVisibility(View.VISIBLE);
                holder.arriving_area.setVisibility(View.VISIBLE);
            } else {
                // Rail and underground rows show the same times but only the service text, without
                // the route code.
                if(Mode.equalsIgnoreCase("Rail") || Mode.equalsIgnoreCase("underground")){
                    holder.service_area.setVisibility(View.VISIBLE);
                    holder.service.setVisibility(View.VISIBLE);
                    holder.deptarting_time.setText(OldMyApp.convertDateAdapterDate(DepartTime,null, context));
                    holder.arriving_time.setText(OldMyApp.convertDateAdapterDate(ArriveTime,null, context));
                    holder.service_tv.setText(servicest);
                    holder.departure_area.setVisibility(View.VISIBLE);
                    holder.arriving_area.setVisibility(View.VISIBLE);
                } else {
                    holder.departure_area.setVisibility(View.GONE);
                    holder.arriving_area.setVisibility(View.GONE);
                    holder.service_area.setVisibility(View.GONE);
                    holder.service.setVisibility(View.VISIBLE);
                    holder.fares.setVisibility(fares_exist ? View.VISIBLE : View.GONE);
                    holder.service_tv.setText(RouteCode);
                }

            }
        }
        // The replacements run in order, so Rail first becomes Train and the Train step then turns
        // it into train_st. Walk and Bus become their cached labels, while Coach, underground and
        // other modes keep their raw text. Because replace matches substrings, a mode that
        // contains one of these words is partly rewritten.
        String modeLabel = Mode.replace("Rail", "Train").replace("Walk",walk_st).replace("Train",train_st).replace("Bus",bus_st);
        holder.destination_name.setText(modeLabel);
        // The duration is whole minutes followed by the cached mins label; a duration of 25 shows
        // as 25 and then that label.
        holder.time.setText(duration + " " + mins);
        holder.dept_location.setText(departAtInfo);
        holder.arr_location.setText(stopTitle);
        return convertView;
    }
    /**
     * Caches the views of one leg_item row. It is stored as the row's tag and cast back in
     * getView, so every inflated row carries one.
     */
    protected static class LegsAdapterView
    {
        private ImageView icon;
        private TextView destination_name;
        private TextView dept_time;
        private LinearLayout destination;
        private TextView dept_location;
        private TextView deptarting_time;
        private TextView arriving_time;
        private TextView arriving_label;
        private TextView duration_label;
        private TextView departing_label;
        private TextView service_tv;
        private TextView service_label;
        private TextView arr_location;
        private ImageView disabled;
        private TextView arr_label;
        private TextView time;
        private LinearLayout departure_area;
        private LinearLayout arriving_area;
        private LinearLayout service_area;
        private TextView distance_label;
        private LinearLayout distance_area;
        private TextView view_fares;
        private TextView distance_tv;
        private LinearLayout service;
        private LinearLayout fares;
    }


}
