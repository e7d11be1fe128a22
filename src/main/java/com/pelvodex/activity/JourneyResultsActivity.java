/*
 * Shows the journeys found between two points. onCreate reads the origin, destination, time and
 * options from the launching intent, packs them into the shared args Bundle and starts loader 190,
 * whose result reaches onLoadFinished as a JourneyPlannerData. loadData then fills the header, the
 * list and the Earlier/Later buttons, and on the first non-empty result it starts a thread that
 * saves the named endpoints as recent locations. Earlier, Later and swipe-to-refresh change only
 * "date" and "depart" in that Bundle before restarting the same loader, and the swiped flag lets
 * only one such request run at a time. Tapping a row opens JourneyPlannerDetailsActivity with the
 * original search values and the row index.
 */
package com.pelvodex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelvodex.adapters.JourneysAdapter;
import com.pelvodex.globals.OldMyApp;
import com.pelvodex.http.SilverRailApi;
import com.pelvodex.loader.AppLoaders;

import java.util.ArrayList;

import objects.Favourite;
import objects.JourneyPlannerData;
import objects.Journeys;

public class JourneyResultsActivity extends FragmentActivity implements SwipeRefreshLayout.OnRefreshListener, LoaderManager.LoaderCallbacks {

    private Context context;
    private Activity act;
    private SharedPreferences shared_preferences;
    private TextView current_location_tv, to_location_tv, journey_tv, header_text;
    private Button back;
    private String back_text, from, to, header_text_txt;
    private SilverRailApi sapi;
    private Activity activity;
    private ListView lv;
    public LinearLayout main;
    public RelativeLayout loader;
    private JourneyPlannerData jp;
    private double to_lat, to_lng, from_lat, from_lng;
    private String from_location, to_location;
    private String date, display_time, api_time, transport;
    private JourneysAdapter adapter;
    /**
     * depart is 0 for a search by departure time and any other value for a search by arrival time,
     * as departArrive reads it.
     */
    private int depart, walk_speed, transport_type, type;
    /**
     * Used as sent when the intent has no "max_changes" extra.
     */
    private int max_changes = 6;
    private TextView from_label, to_label, journey_label;
    private String from_text, to_text, journey_text;
    private int lang_id;
    private Thread threadm;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Button earlier_results, later_results;
    private String earlier, later;
    private String earlier_txt, later_txt;
    private boolean swiped = false;

    public LoaderManager manager;
    /**
     * One loader id serves the first search and every Earlier, Later and refresh request, so each
     * restart replaces the previous load.
     */
    public int id = 190;
    /**
     * Built once in onCreate and then changed in place by Earlier, Later and onRefresh, so keys
     * they don't touch keep their first values.
     */
    public Bundle args;
    private Loader loader_dep;

    /**
     * Holds "NORMAL", "EARLIER" or "LATER"; onLoadFinished reads it to relabel the journey time
     * for the request just made.
     */
    private String load_type = "NORMAL";
    /**
     * Set after the first non-null result, so the recent-location thread is started only if that
     * first result has journeys.
     */
    private boolean used = false;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        // context, act and activity all hold this same activity.
        context = this;

        act = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_planner_result);

        activity = this;

        sapi = new SilverRailApi(activity.getApplicationContext());


        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.container3);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        OldMyApp.internetNotAvailable(this, getBaseContext());

        // With no stored "lang_id" the value is 0, so any value but 1 selects the _cy strings here
        // and in every later branch.
        shared_preferences = getBaseContext().getSharedPreferences("SETTINGS", MODE_PRIVATE);
        lang_id = shared_preferences.getInt("lang_id", 0);

        earlier_results = findViewById(R.id.earlier);
        later_results = findViewById(R.id.later);

        current_location_tv = (TextView) findViewById(R.id.current_location);
        to_location_tv = (TextView) findViewById(R.id.to_location);
        journey_tv = (TextView) findViewById(R.id.journey);

        lv = (ListView) findViewById(R.id.results_view);

        header_text = (TextView) findViewById(R.id.header_text);

        from_label = (TextView) findViewById(R.id.from_label);
        to_label = (TextView) findViewById(R.id.to_label);
        journey_label = (TextView) findViewById(R.id.journey_label);

        OldMyApp.FluryEvent(getBaseContext(), "Journey Results - Viewed", "Journey Results - Viewed");

        main = (LinearLayout) findViewById(R.id.main);
        loader = (RelativeLayout) findViewById(R.id.loader);
        back = (Button) findViewById(R.id.back);

        if (lang_id == 1) {
            back_text = getResources().getString(R.string.back_eng);
            header_text_txt = getResources().getString(R.string.journey_results_eng);
            from_text = getResources().getString(R.string.from_eng);
            to_text = getResources().getString(R.string.to_eng);
            journey_text = getResources().getString(R.string.journey_eng);
            earlier_txt = getResources().getString(R.string.eng_earlier);
            later_txt = getResources().getString(R.string.eng_later);
        } else {
            back_text = getResources().getString(R.string.back_cy);
            header_text_txt = getResources().getString(R.string.journey_results_cy);
            from_text = getResources().getString(R.string.from_cy);
            to_text = getResources().getString(R.string.to_cy);
            journey_text = getResources().getString(R.string.journey_cy);
            earlier_txt = getResources().getString(R.string.cy_earlier);
            later_txt = getResources().getString(R.string.cy_later);
        }

        earlier_results.setText(earlier_txt);
        OldMyApp.createFont(context, earlier_results, "gorditabold-webfont.ttf");
        later_results.setText(later_txt);
        OldMyApp.createFont(context, later_results, "gorditabold-webfont.ttf");
        header_text.setText(header_text_txt);
        back.setText(back_text);

        from_label.setText(from_text);
        to_label.setText(to_text);
        journey_label.setText(journey_text);

        // Logs the event and closes the screen, returning to whatever launched it.
        back.setOnClickListener(view -> {
            OldMyApp.FluryEvent(context, "Journey Results - Back", "Journey Results - Back");
            finish();
        });

        // Without extras no loader is started, so the loader view is never swapped for the
        // results.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // Each missing key leaves its field at the Java default (0, 0.0 or null), except
            // max_changes, which keeps 6; the speed read here is sent to the loader under
            // "walkspeed".
            if (extras.containsKey("walk_speed_st")) {
                walk_speed = extras.getInt("walk_speed_st");
            }
            if (extras.containsKey("type")) {
                type = extras.getInt("type");
            }
            if (extras.containsKey("transport_type")) {
                transport_type = extras.getInt("transport_type");
            }
            if (extras.containsKey("depart")) {
                depart = extras.getInt("depart");
            }
            if (extras.containsKey("display_time")) {
                display_time = extras.getString("display_time");
            }
            if (extras.containsKey("api_time")) {
                api_time = extras.getString("api_time");
            }
            if (extras.containsKey("transport")) {
                transport = extras.getString("transport");
            }
            if (extras.containsKey("from_lat")) {
                from_lat = extras.getDouble("from_lat");
            }
            if (extras.containsKey("from_lng")) {
                from_lng = extras.getDouble("from_lng");
            }
            if (extras.containsKey("from_location")) {
                from_location = extras.getString("from_location");
            }
            if (extras.containsKey("to_lat")) {
                to_lat = extras.getDouble("to_lat");
            }
            if (extras.containsKey("to_lng")) {
                to_lng = extras.getDouble("to_lng");
            }
            if (extras.containsKey("to_location")) {
                to_location = extras.getString("to_location");
            }
            if (extras.containsKey("max_changes")) {
                max_changes = extras.getInt("max_changes");
            }

            // Created here but started only from loadData, so the saving runs off the UI thread
            // and only after journeys were found.
            threadm = new Thread() {
                @Override
                public void run() {

                    String current_loc_eng = getResources().getString(R.string.current_loc_eng);
                    String current_loc_cy = getResources().getString(R.string.current_loc_cy);

                    ArrayList<Favourite> fav_list = new ArrayList<Favourite>();

                    /*
                     *
                     * Put from and to location into recent location list.
                     *
                     */

                    if (!from_location.equalsIgnoreCase(current_loc_eng) && !from_location.equalsIgnoreCase(current_loc_cy)) {
                        fav_list.add(new Favourite(from_lat, from_lng, from_location, null, null));
                    }
                    if (!to_location.equalsIgnoreCase(current_loc_eng) && !to_location.equalsIgnoreCase(current_loc_cy)) {
                        fav_list.add(new Favourite(to_lat, to_lng, to_location, null, null));
                    }
                    // For example, a trip from the current location to a named stop adds one
                    // Favourite; a trip between two current-location entries adds none and makes
                    // no call.
                    if (fav_list.size() > 0) {
                        OldMyApp.RecentLocation(fav_list, context);
                    }

                }
            };

            // For example, origin 51.48,-3.18 and destination 51.62,-3.94 give args "from" =
            // "51.48,-3.18" and args "to" = "51.62,-3.94".
            from = from_lat + "," + from_lng;
            to = to_lat + "," + to_lng;
            // date keeps the first search time, so onRefresh can return to it after Earlier or
            // Later have overwritten "date" in args.
            date = api_time;
            manager = getSupportLoaderManager();
            // A loader with this id can already exist, for example after the activity is
            // recreated; restartLoader then discards it and uses the new args, while initLoader
            // creates a fresh one.
            Loader loader = manager.getLoader(id);

            args = new Bundle();
            args.putString("function_type", "JourneyPlanner");
            args.putString("to", to);
            args.putString("from", from);
            args.putString("to_location", to_location);
            args.putString("from_location", from_location);
            args.putString("date", date);
            args.putInt("depart", depart);
            args.putString("api_time", api_time);
            args.putInt("transport_type", transport_type);
            args.putInt("max_changes", max_changes);
            args.putInt("walkspeed", walk_speed);

            if (loader == null) {
                loader_dep = manager.initLoader(id, args, JourneyResultsActivity.this);
            } else {
                loader_dep = manager.restartLoader(id, args, JourneyResultsActivity.this);
            }
            // Asks the loader to fetch at once; its result comes back through onLoadFinished.
            loader_dep.forceLoad();
        }

        earlier_results.setOnClickListener(v -> {
            Earlier();
        });

        later_results.setOnClickListener(v -> {
            Later();
        });

        OldMyApp.createFont(context, current_location_tv, "gorditabold-webfont.ttf");
        OldMyApp.createFont(context, journey_tv, "gorditabold-webfont.ttf");
        OldMyApp.createFont(context, header_text, "gorditamedium-webfont.ttf");
        OldMyApp.createFont(context, to_label, "gorditaregular-webfont.ttf");
        OldMyApp.createFont(context, to_location_tv, "gorditabold-webfont.ttf");


    }


    /**
     * Builds the journey line as a departing or arriving prefix chosen by depart and lang_id,
     * followed by deadline formatted by convertDate; the line is set only when the intent supplied
     * a display_time, though that value itself is not shown.
     */
    public void departArrive(String deadline) {

        String display_text = "";
        if (depart == 0) {
            if (lang_id == 1) {
                display_text = getResources().getString(R.string.departing_eng);
            } else {
                display_text = getResources().getString(R.string.departing_cy);
            }
        } else {
            if (lang_id == 1) {
                display_text = getResources().getString(R.string.arriving_eng);
            } else {
                display_text = getResources().getString(R.string.arriving_cy);
            }
        }
        if (display_time != null) {
            journey_tv.setText(display_text + OldMyApp.convertDate(deadline, "", context, lang_id));
        }
    }

    /**
     *
     * Carries out the prompt if journeys were not available for search
     * requirements.
     *
     */

    public void SetToastErrorMessage(final String Error) {
        // Posting to the UI thread lets this be called from any thread; the dialog cannot be
        // dismissed by cancelling, and its window background is made transparent.
        runOnUiThread(() -> {
            ErrorDialog cdd = new ErrorDialog(act, Error);
            cdd.setCancelable(false);
            cdd.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            cdd.show();
        });
    }

    // Sets Journey list to adapter.

    public void setAdapter() {

        // A new adapter is built for each result, so the list always shows only the latest search.
        adapter = new JourneysAdapter(activity, jp);
        lv.setAdapter(adapter);

        ArrayList<Journeys> result = new ArrayList<>();
        result = jp.getJourney_list();

        // earlier takes the arrival time of the first journey and later the departure time of the
        // last; with three journeys, earlier comes from entry 0 and later from entry 2. An empty
        // list leaves both as they were.
        if (result.size() > 0) {
            for (int i = 0; i < result.size(); i++) {
                Journeys jo = result.get(i);
                if (i == 0) {
                    earlier = jo.getArriveTime();
                }
                later = jo.getDepartTime();
            }
        }

    }

    /**
     *
     * Loads data into view and if none are available, action a prompt.
     *
     */

    public void loadData() {

        // Stops the pull-to-refresh spinner that Earlier, Later or a swipe started.
        mSwipeRefreshLayout.setRefreshing(false);

        String current_loc = jp.getFrom_location();

        String to_loc = jp.getTo_location();

        String deadline = jp.getDate();

        // "swiped" is cleared here for a result and in onLoadFinished for a failed request; until
        // the loader returns, further Earlier, Later and refresh requests are ignored.
        swiped = false;

        current_location_tv.setText(current_loc);
        to_location_tv.setText(to_loc);
        // The header date comes from the result rather than from the intent, so it follows each
        // new search.
        departArrive(deadline);
        setAdapter();

        ArrayList<Journeys> result = new ArrayList<>();
        result = jp.getJourney_list();

        // An empty result hides both paging buttons, since there are no times to page from, and
        // shows the error dialog.
        if (result.size() < 1) {
            earlier_results.setVisibility(View.GONE);
            later_results.setVisibility(View.GONE);
            if (lang_id == 1) {
                SetToastErrorMessage(getResources().getString(R.string.eng_journey_error));
            } else {
                SetToastErrorMessage(getResources().getString(R.string.cy_journey_error));
            }
        }else {
            earlier_results.setVisibility(View.VISIBLE);
            later_results.setVisibility(View.VISIBLE);
            if (!used) {
                threadm.start();
            }
        }

        // Swaps the loading view for the results on every result, empty or not.
        loader.setVisibility(View.GONE);
        main.setVisibility(View.VISIBLE);

        // The listener is set again on each load; i is the row index into the current list and is
        // sent as "jid", while the other extras are the original intent values, not the Earlier or
        // Later date.
        lv.setOnItemClickListener((adapterView, view, i, l) -> {
            OldMyApp.FluryEvent(context, "Journey Results - Journey Selected", "Journey Results - Journey Selected");

            Intent navigate_to = new Intent(getBaseContext(), JourneyPlannerDetailsActivity.class);
            navigate_to.putExtra("type", 2);
            navigate_to.putExtra("depart", depart);
            navigate_to.putExtra("display_time", display_time);
            navigate_to.putExtra("api_time", api_time);
            navigate_to.putExtra("transport", transport);
            navigate_to.putExtra("from_lat", from_lat);
            navigate_to.putExtra("from_lng", from_lng);
            navigate_to.putExtra("from_location", from_location);
            navigate_to.putExtra("to_lat", to_lat);
            navigate_to.putExtra("to_lng", to_lng);
            navigate_to.putExtra("to_location", to_location);
            navigate_to.putExtra("jid", i);


            startActivity(navigate_to);

        });

    }

    @Override
    public AppLoaders onCreateLoader(int id, Bundle args) {
        // The loader gets the shared args, whose "function_type" is "JourneyPlanner".
        return new AppLoaders(context, args);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {

        // A null result is treated as a failed request and leaves the list as it was.
        if (data != null) {
            jp = (JourneyPlannerData) data;
            loadData();
            used = true;

            /*
             * Change label and date of results to correspond with function invoked.
             */

            if (!load_type.equals("NORMAL")) {
                if (load_type.equals("LATER")) {
                    String display_text = "";
                    if (lang_id == 1) {
                        display_text = getResources().getString(R.string.departing_eng);
                    } else {
                        display_text = getResources().getString(R.string.departing_cy);
                    }
                    journey_tv.setText(display_text + OldMyApp.convertDate(jp.getDate(), "", context, lang_id));
                } else {
                    String display_text = "";
                    if (lang_id == 1) {
                        display_text = getResources().getString(R.string.arriving_eng);
                    } else {
                        display_text = getResources().getString(R.string.arriving_cy);
                    }
                    journey_tv.setText(display_text + OldMyApp.convertDate(jp.getDate(), "", context, lang_id));
                }
            }
        } else {
            // A failed request ends the spinner and lets Earlier, Later and refresh try again.
            mSwipeRefreshLayout.setRefreshing(false);
            swiped = false;
        }
    }

    /**
     * Searches for journeys that arrive by the first listed journey's arrival time; it is ignored
     * while another request is running.
     */
    public void Earlier() {

        if (!swiped) {
            OldMyApp.FluryEvent(context, "Journey Results - Earlier", "Journey Results - Earlier");
            load_type = "EARLIER";
            mSwipeRefreshLayout.setRefreshing(true);
            args.putString("date", earlier);
            args.putInt("depart", 1);
            swiped = true;
            loader_dep = manager.restartLoader(id, args, JourneyResultsActivity.this);
            loader_dep.forceLoad();
        }

    }

    /**
     * Searches for journeys that leave at the last listed journey's departure time; it is ignored
     * while another request is running.
     */
    public void Later() {

        if (!swiped) {
            OldMyApp.FluryEvent(context, "Journey Results - Later", "Journey Results - Later");
            load_type = "LATER";
            mSwipeRefreshLayout.setRefreshing(true);
            args.putString("date", later);
            args.putInt("depart", 0);
            swiped = true;
            loader_dep = manager.restartLoader(id, args, JourneyResultsActivity.this);
            loader_dep.forceLoad();
        }

    }

    /**
     * The swipe gesture shows its own spinner, so only the search is restarted, with the first
     * date and depart value from the intent; a swipe during a running request starts nothing new,
     * and that request's result stops the spinner.
     */
    @Override
    public void onRefresh() {

        if (!swiped) {
            OldMyApp.FluryEvent(context, "Journey Results - Refreshed", "Journey Results - Refreshed");
            load_type = "NORMAL";
            args.putString("date", date);
            args.putInt("depart", depart);
            swiped = true;
            loader_dep = manager.restartLoader(id, args, JourneyResultsActivity.this);
            loader_dep.forceLoad();
        }
    }


}
