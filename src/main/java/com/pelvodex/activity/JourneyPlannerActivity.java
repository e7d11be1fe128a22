/*
 * Collects a journey request: start, destination, date/time with a depart-or-arrive flag,
 * transport mode, maximum changes and walking speed. onCreate reads the saved language and any
 * intent extras into fields. The start and destination rows open JourneyPlannerLocationsActivity,
 * and the when row opens SelectDateTimeActivity; each gets the whole current state as extras, and
 * onActivityResult merges the returned extras back into the fields and repaints through
 * departArrive. Mode, changes and speed are picked from list dialogs built once in onCreate. The
 * plan button runs check_my_journey and, if it passes, starts JourneyResultsActivity with the same
 * extras plus max_changes and the parsed walking speed.
 */
package com.pelvodex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelvodex.globals.GPSTrackerService;
import com.pelvodex.globals.OldMyApp;
import com.pelvodex.http.SilverRailApi;

import java.util.Calendar;

/**
 * All listeners and dialogs below are anonymous inner classes that read and write these fields
 * directly, so the fields are the single copy of the journey state for this screen.
 */
public class JourneyPlannerActivity extends Activity {
    private SharedPreferences shared_preferences;
    private TextView where, from_label, to_label, when_tv,
            how_tv, depart_label, to_location_tv, depart_tv,
            current_location_tv, header_text, maxchanges,
            walkspeed;
    private RelativeLayout from, to, when,
            how;
    private Button back, plan_my_journey, near_me;
    /**
     * max_changes is 1-based (list index plus one), starting at 2, which preselects the second
     * maxchange entry; walk_speed_st is a 0-based index shared by walk_speed and walk_speed_main,
     * starting at 2, the third entry.
     */
    private int lang_id, type,
            transport_type, max_changes = 2, walk_speed_st = 2;
    /**
     * display_time and api_time stay null until extras, setNow or a picker result fill them; a
     * null display_time at the end of onCreate is what makes setNow run.
     */
    private String select_location_txt, to_location, transport,
            from_lebel_txt, to_label_txt,
            where_txt, when_text, how_text,
            direct_only_text, back_text,
            display_time = null, api_time = null,
            transport_mode, from_location,
            from_txt, to_txt;
    private ToggleButton direct_only_route;
    private String[] types, mMenuArray, maxchange, walk_speed, walk_speed_main;
    private Activity act;
    private Context context;
    /**
     * Coordinates are 0.0 when no extra or GPS fix supplies them, and check_my_journey compares
     * them with exact equality.
     */
    private double from_lat, from_lng, to_lat, to_lng;
    private AlertDialog.Builder transport_dialog, max_changes_dialog, walk_speed_dialog;
    private TextView direct_only, how_transport;
    private SilverRailApi sapi;
    private GPSTrackerService gps;
    /**
     * depart 0 selects the departing prefix in departArrive; any other value selects the arriving
     * prefix.
     */
    private int depart = 0;
    private ImageButton swap_locations;
    private RelativeLayout swap_rel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OldMyApp.internetNotAvailable(this, getBaseContext());
        context = this;
        act = this;
        setContentView(R.layout.activity_journey_planner);
        shared_preferences = getBaseContext().getSharedPreferences("SETTINGS",
                Context.MODE_PRIVATE);
        // lang_id defaults to 0 when the preference is absent, so only a stored 1 selects the _eng
        // resources and every other value falls through to the _cy ones.
        lang_id = shared_preferences.getInt("lang_id", 0);
        header_text = (TextView) findViewById(R.id.header_text);
        OldMyApp.createFont(getBaseContext(), header_text, "gorditamedium-webfont.ttf");
        where = (TextView) findViewById(R.id.where);
        OldMyApp.createFont(getBaseContext(), where, "gorditamedium-webfont.ttf");
        from_label = (TextView) findViewById(R.id.from_label);
        OldMyApp.createFont(getBaseContext(), from_label, "gorditamedium-webfont.ttf");
        to_label = (TextView) findViewById(R.id.to_label);
        OldMyApp.createFont(getBaseContext(), to_label, "gorditamedium-webfont.ttf");
        when_tv = (TextView) findViewById(R.id.when_tv);
        OldMyApp.createFont(getBaseContext(), when_tv, "gorditamedium-webfont.ttf");
        current_location_tv = (TextView) findViewById(R.id.current_location);
        OldMyApp.createFont(getBaseContext(), current_location_tv, "gorditamedium-webfont.ttf");
        to_location_tv = (TextView) findViewById(R.id.to_location);
        OldMyApp.createFont(getBaseContext(), to_location_tv, "gorditamedium-webfont.ttf");
        maxchanges = (TextView) findViewById(R.id.max_changes);
        OldMyApp.createFont(getBaseContext(), maxchanges, "gorditamedium-webfont.ttf");
        walkspeed = (TextView) findViewById(R.id.walk_speed);
        OldMyApp.createFont(getBaseContext(), walkspeed, "gorditamedium-webfont.ttf");
        // from_txt and select_location_txt serve both as the initial row labels and as the
        // placeholder texts that check_my_journey rejects as an unchosen location.
        if (lang_id == 1) {
            from_txt = getResources().getString(R.string.my_location_eng);
            select_location_txt = getResources().getString(R.string.select_location_eng);
        } else {
            from_txt = getResources().getString(R.string.my_location_cy);
            select_location_txt = getResources().getString(R.string.select_location_cy);
        }
        current_location_tv.setText(from_txt);
        to_location_tv.setText(select_location_txt);
        how_tv = (TextView) findViewById(R.id.how_tv);
        depart_tv = (TextView) findViewById(R.id.depart);
        how_transport = (TextView) findViewById(R.id.how_transport);
        plan_my_journey = (Button) findViewById(R.id.plan_my_journey);
        back = (Button) findViewById(R.id.back);
        near_me = (Button) findViewById(R.id.near_me);
        // The near-me button is hidden and the swap control shown, so the start is filled from GPS
        // by nearMe rather than by a button.
        near_me.setVisibility(View.GONE);
        swap_locations = (ImageButton) findViewById(R.id.swap_locations);
        swap_locations.setVisibility(View.VISIBLE);
        swap_rel = (RelativeLayout) findViewById(R.id.swap_rel);
        swap_rel.setVisibility(View.VISIBLE);
        from = (RelativeLayout) findViewById(R.id.from);
        to = (RelativeLayout) findViewById(R.id.to);
        when = (RelativeLayout) findViewById(R.id.when);
        how = (RelativeLayout) findViewById(R.id.how);
        // walk_speed_main is read without a language branch and is indexed with the same
        // walk_speed_st as the localized walk_speed list, so the two arrays must match by
        // position; its entries are parsed with Integer.parseInt when planning, which throws
        // NumberFormatException on non-numeric text.
        walk_speed_main = getResources().getStringArray(R.array.walk_speed_main);
        // Converts the 1-based max_changes to an array index: the starting value 2 gives index 1,
        // the second maxchange entry.
        int i = max_changes - 1;

        if (lang_id == 1) {
            types = getResources().getStringArray(R.array.en_transport_types);
            where_txt = getResources().getString(R.string.where_eng);
            from_lebel_txt = getResources().getString(R.string.from_eng);
            to_label_txt = getResources().getString(R.string.to_eng);
            when_text = getResources().getString(R.string.when_eng);
            how_text = getResources().getString(R.string.how_eng);
            transport_mode = getResources().getString(R.string.transport_mode_eng);
            // The first transport type is shown initially, matching transport_type's default of 0.
            how_transport.setText(types[0]);
            plan_my_journey.setText(getResources().getString(R.string.plan_my_jounrey_eng));
            back_text = getResources().getString(R.string.back_eng);
            direct_only_text = getResources().getString(R.string.direct_only_eng);
            maxchange = getResources().getStringArray(R.array.eng_max_changes);
            walk_speed = getResources().getStringArray(R.array.eng_walk_speed);
            maxchanges.setText(maxchange[i]);
            walkspeed.setText(walk_speed[walk_speed_st]);
        } else {
            types = getResources().getStringArray(R.array.cy_transport_types);
            where_txt = getResources().getString(R.string.where_cy);
            from_lebel_txt = getResources().getString(R.string.from_cy);
            to_label_txt = getResources().getString(R.string.to_cy);
            when_text = getResources().getString(R.string.when_cy);
            how_text = getResources().getString(R.string.how_cy);
            transport_mode = getResources().getString(R.string.transport_mode_cy);
            how_transport.setText(types[0]);
            plan_my_journey.setText(getResources().getString(R.string.plan_my_jounrey_cy));
            back_text = getResources().getString(R.string.back_cy);
            direct_only_text = getResources().getString(R.string.direct_only_cy);
            maxchange = getResources().getStringArray(R.array.cy_max_changes);
            walk_speed = getResources().getStringArray(R.array.cy_walk_speed);
            maxchanges.setText(maxchange[i]);
            walkspeed.setText(walk_speed[walk_speed_st]);
        }
        OldMyApp.createFont(getBaseContext(), depart_tv, "gorditamedium-webfont.ttf");
        OldMyApp.createFont(getBaseContext(), how_transport, "gorditamedium-webfont.ttf");
        OldMyApp.createFont(getBaseContext(), plan_my_journey, "gorditamedium-webfont.ttf");
        where.setText(where_txt);
        OldMyApp.createFont(getBaseContext(), where, "gorditamedium-webfont.ttf");
        from_label.setText(from_lebel_txt);
        OldMyApp.createFont(getBaseContext(), from_label, "gorditamedium-webfont.ttf");
        to_label.setText(to_label_txt);
        OldMyApp.createFont(getBaseContext(), to_label, "gorditamedium-webfont.ttf");
        when_tv.setText(when_text);
        OldMyApp.createFont(getBaseContext(), when_tv, "gorditamedium-webfont.ttf");
        how_tv.setText(how_text);
        OldMyApp.createFont(getBaseContext(), how_tv, "gorditamedium-webfont.ttf");
        back.setText(back_text);
        // Only keys that are present are copied, so any extra a caller leaves out keeps its field
        // default (0, 0.0 or null).
        if (getIntent().getExtras() != null) {
            // A caller-supplied title wins; otherwise the header shows the first entry of the
            // localized menu array.
            if (getIntent().getExtras().containsKey("title")) {
                String title_text = getIntent().getExtras().getString("title");
                header_text.setText(title_text);
            } else {
                if (lang_id == 1) {
                    mMenuArray = getResources().getStringArray(R.array.eng_menu);
                } else {
                    mMenuArray = getResources().getStringArray(R.array.cy_menu);
                }
                header_text.setText(mMenuArray[0]);
            }
            if (getIntent().getExtras().containsKey("type")) {
                type = getIntent().getExtras().getInt("type");
            }
            if (getIntent().getExtras().containsKey("depart")) {
                depart = getIntent().getExtras().getInt("depart");
            }
            if (getIntent().getExtras().containsKey("display_time")) {
                display_time = getIntent().getExtras().getString("display_time");
            }
            if (getIntent().getExtras().containsKey("api_time")) {
                api_time = getIntent().getExtras().getString("api_time");
            }
            if (getIntent().getExtras().containsKey("transport")) {
                transport = getIntent().getExtras().getString("transport");
            }
            if (getIntent().getExtras().containsKey("from_lat")) {
                from_lat = getIntent().getExtras().getDouble("from_lat");
            }
            if (getIntent().getExtras().containsKey("from_lng")) {
                from_lng = getIntent().getExtras().getDouble("from_lng");
            }
            if (getIntent().getExtras().containsKey("from_location")) {
                from_location = getIntent().getExtras().getString("from_location");
            }
            if (getIntent().getExtras().containsKey("to_lat")) {
                to_lat = getIntent().getExtras().getDouble("to_lat");
            }
            if (getIntent().getExtras().containsKey("to_lng")) {
                to_lng = getIntent().getExtras().getDouble("to_lng");
            }
            if (getIntent().getExtras().containsKey("to_location")) {
                to_location = getIntent().getExtras().getString("to_location");
            }
            if (getIntent().getExtras().containsKey("transport_type")) {
                transport_type = getIntent().getExtras().getInt("transport_type");
            }
        }
        // Repaints the location rows with names passed in by the caller; display_time may still be
        // null here, in which case the depart line is left for setNow to fill.
        if (from_location != null || to_location != null) {
            departArrive();
        }

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OldMyApp.FluryEvent(context, "Journey Planner - Back", "Journey Planner - Back");
                finish();
            }
        });

        // Coordinates are swapped through temporaries, but the names come from the two visible
        // text views, so whatever label is showing, placeholder included, becomes the other side's
        // location string. For example, a start showing from_txt and a destination "X" swap to
        // from_location "X" and to_location equal to from_txt, which check_my_journey rejects as a
        // blank destination.
        swap_locations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OldMyApp.FluryEvent(context, "Journey Planner - Swap", "Journey Planner - Swap");
                Double temp_from_lat = from_lat, temp_from_lng = from_lng;
                from_lat = to_lat;
                from_lng = to_lng;
                to_lat = temp_from_lat;
                to_lng = temp_from_lng;
                to_location = current_location_tv.getText().toString();
                from_location = to_location_tv.getText().toString();
                current_location_tv.setText(from_location);
                to_location_tv.setText(to_location);
            }
        });

        // Sends type 1 plus the full current state so the picker can return all of it unchanged
        // apart from the start; the row's label becomes the picker title.
        from.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OldMyApp.FluryEvent(context, "Journey Planner - Select a start point", "Journey Planner - Select a start point");
                Intent intent = new Intent(getBaseContext(), JourneyPlannerLocationsActivity.class);
                intent.putExtra("type", 1);
                intent.putExtra("depart", depart);
                intent.putExtra("display_time", display_time);
                intent.putExtra("api_time", api_time);
                intent.putExtra("transport", transport);
                intent.putExtra("from_lat", from_lat);
                intent.putExtra("from_lng", from_lng);
                intent.putExtra("from_location", from_location);
                intent.putExtra("to_lat", to_lat);
                intent.putExtra("to_lng", to_lng);
                intent.putExtra("to_location", to_location);
                intent.putExtra("transport_type", transport_type);
                intent.putExtra("title", from_lebel_txt);
                // Every picker uses request code 1, and onActivityResult does not inspect the
                // code, so any picker's result is merged the same way.
                startActivityForResult(intent, 1);
            }
        });

        to.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OldMyApp.FluryEvent(context, "Journey Planner - Select a destination", "Journey Planner - Select a destination");
                Intent intent = new Intent(getBaseContext(), JourneyPlannerLocationsActivity.class);
                // Type 2 marks the destination pick; otherwise the extras mirror the start row.
                intent.putExtra("type", 2);
                intent.putExtra("depart", depart);
                intent.putExtra("display_time", display_time);
                intent.putExtra("api_time", api_time);
                intent.putExtra("transport", transport);
                intent.putExtra("from_lat", from_lat);
                intent.putExtra("from_lng", from_lng);
                intent.putExtra("from_location", from_location);
                intent.putExtra("to_lat", to_lat);
                intent.putExtra("to_lng", to_lng);
                intent.putExtra("to_location", to_location);
                intent.putExtra("transport_type", transport_type);
                intent.putExtra("title", to_label_txt);
                startActivityForResult(intent, 1);
            }
        });

        when.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OldMyApp.FluryEvent(context, "Journey Planner - Select When", "Journey Planner - Select When");
                // Type 3 for the date/time picker; unlike the location pickers it receives no
                // transport_type or title.
                Intent intent = new Intent(getBaseContext(), SelectDateTimeActivity.class);
                intent.putExtra("type", 3);
                intent.putExtra("depart", depart);
                intent.putExtra("display_time", display_time);
                intent.putExtra("api_time", api_time);
                intent.putExtra("transport", transport);
                intent.putExtra("from_lat", from_lat);
                intent.putExtra("from_lng", from_lng);
                intent.putExtra("from_location", from_location);
                intent.putExtra("to_lat", to_lat);
                intent.putExtra("to_lng", to_lng);
                intent.putExtra("to_location", to_location);
                startActivityForResult(intent, 1);
            }
        });

        // Each builder is created once and its show() is called on every tap, so the item arrays
        // are fixed to the language chosen in onCreate.
        max_changes_dialog = new AlertDialog.Builder(this);
        max_changes_dialog.setTitle("Max Changes");
        max_changes_dialog.setItems(maxchange, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                OldMyApp.FluryEvent(context, "Journey Planner - Maximum Changes", "Journey Planner - Maximum Changes");
                dialog.dismiss();
                maxchanges.setText(maxchange[which]);
                // Stores the 1-based count: choosing the fourth item (which 3) gives max_changes
                // 4.
                max_changes = which;
                max_changes = max_changes + 1;
            }
        });

        walk_speed_dialog = new AlertDialog.Builder(this);
        walk_speed_dialog.setTitle("Walk Speed");
        walk_speed_dialog.setItems(walk_speed, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                OldMyApp.FluryEvent(context, "Journey Planner - Walk Speed", "Journey Planner - Walk Speed");
                dialog.dismiss();
                walkspeed.setText(walk_speed[which]);
                // The index is kept as-is and only mapped to a number through walk_speed_main when
                // planning.
                walk_speed_st = which;
            }
        });

        transport_dialog = new AlertDialog.Builder(this);
        transport_dialog.setTitle(transport_mode);
        transport_dialog.setItems(types, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                OldMyApp.FluryEvent(context, "Journey Planner - Select Transport mode", "Journey Planner - Select Transport mode");
                dialog.dismiss();
                how_transport.setText(types[which]);
                // transport_type is the list index into types, which is what gets passed on to the
                // results screen.
                transport_type = which;
            }
        });

        maxchanges.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                max_changes_dialog.show();
            }
        });

        walkspeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                walk_speed_dialog.show();
            }
        });

        how.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                transport_dialog.show();
            }
        });

        plan_my_journey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OldMyApp.FluryEvent(context, "Journey Planner - Plan Journey", "Journey Planner - Plan Journey");
                // Nothing is launched unless validation passes; check_my_journey itself shows the
                // error dialog on failure.
                if (check_my_journey()) {
                    // Choosing the sixth item (which 5) makes max_changes 6, which is replaced by
                    // 500 in the field before it is sent.
                    if (max_changes == 6) {
                        max_changes = 500;
                    }
                    // Converts the chosen index to the numeric value in walk_speed_main, for
                    // example index 2 gives Integer.parseInt(walk_speed_main[2]).
                    int wspeed_st = Integer.parseInt(walk_speed_main[walk_speed_st]);
                    Intent intent = new Intent(getBaseContext(), JourneyResultsActivity.class);
                    // The results screen receives type 2 and the full state, including the
                    // coordinate pairs and both location names.
                    intent.putExtra("type", 2);
                    intent.putExtra("depart", depart);
                    intent.putExtra("display_time", display_time);
                    intent.putExtra("api_time", api_time);
                    intent.putExtra("transport", transport);
                    intent.putExtra("from_lat", from_lat);
                    intent.putExtra("from_lng", from_lng);
                    intent.putExtra("from_location", from_location);
                    intent.putExtra("to_lat", to_lat);
                    intent.putExtra("to_lng", to_lng);
                    intent.putExtra("to_location", to_location);
                    intent.putExtra("transport_type", transport_type);
                    intent.putExtra("max_changes", max_changes);
                    intent.putExtra("walk_speed_st", wspeed_st);
                    startActivity(intent);
                }
            }
        });

        // nearMe runs before setNow on purpose: setNow ends with departArrive, which writes the
        // GPS-derived from_location into the start row, so the location name appears without a
        // separate repaint.
        if (from_location == null) {
            nearMe();
        }

        if (display_time == null) {
            setNow();
        }

    }

    /**
     * Sets the start to the device position under the localized current-location name, as the
     * location picker does; the my-location label stays the placeholder of an unchosen start. If no
     * location is available, from_location stays null and check_my_journey reports a missing start.
     */
    public void nearMe() {
        // A new GPSTrackerService is created on each call and kept in the gps field; when
        // canGetLocation is false, none of the start fields change.
        gps = new GPSTrackerService(this);
        if (gps.canGetLocation()) {
            from_lat = gps.getLatitude();
            from_lng = gps.getLongitude();
            if (lang_id == 1) {
                from_location = getResources().getString(R.string.current_loc_eng);
            } else {
                from_location = getResources().getString(R.string.current_loc_cy);
            }
        }
    }

    /**
     * Returns true only when the journey can be planned. The two null checks both run, so a
     * missing start and destination produce both messages joined together. The later checks run
     * only when both names exist, and they stop at the first failure in this order: same
     * coordinates, same name ignoring case, start is a placeholder, destination is a placeholder.
     */
    public boolean check_my_journey() {
        boolean ok = true;
        String error = "";
        if (from_location == null) {
            ok = false;
            if (lang_id == 1) {
                error = error + getResources().getString(R.string.error_from_eng);
            } else {
                error = error + getResources().getString(R.string.error_from_cy);
            }
        }
        if (to_location == null) {
            ok = false;
            if (lang_id == 1) {
                error = error + getResources().getString(R.string.error_to_eng);
            } else {
                error = error + getResources().getString(R.string.error_to_cy);
            }
        }
        if (ok) {
            // Exact double comparison. If neither side ever received coordinates, both pairs are
            // 0.0 and the journey is rejected as the same place, even when the names differ.
            if ((from_lat == to_lat) && (from_lng == to_lng)) {
                ok = false;
                if (lang_id == 1) {
                    error = error + getResources().getString(R.string.error_to_and_from_en);
                } else {
                    error = error + getResources().getString(R.string.error_to_and_from_cy);
                }
            } else {
                // Case-insensitive, so "Station" and "station" count as the same location even
                // when their coordinates differ.
                if (from_location.equalsIgnoreCase(to_location)) {
                    ok = false;
                    if (lang_id == 1) {
                        error = error + getResources().getString(R.string.error_to_and_from_en);
                    } else {
                        error = error + getResources().getString(R.string.error_to_and_from_cy);
                    }
                } else {
                    // A location equal to either placeholder label shown on this screen
                    // (select_location_txt or from_txt) is treated as not chosen.
                    if (from_location.equalsIgnoreCase(select_location_txt) || from_location.equalsIgnoreCase(from_txt)) {
                        ok = false;
                        if (lang_id == 1) {
                            error = error + getResources().getString(R.string.eng_from_location_blank);
                        } else {
                            error = error + getResources().getString(R.string.cy_from_location_blank);
                        }
                    } else {
                        if (to_location.equalsIgnoreCase(select_location_txt) || to_location.equalsIgnoreCase(from_txt)) {
                            ok = false;
                            if (lang_id == 1) {
                                error = error + getResources().getString(R.string.eng_to_location_blank);
                            } else {
                                error = error + getResources().getString(R.string.cy_to_location_blank);
                            }
                        }
                    }
                }
            }
        }
        // The dialog is shown only on failure, with every message gathered above; the caller uses
        // the return value alone.
        if (!ok) {
            SetToastErrorMessage(error);
        }
        return ok;
    }

    /**
     * Wraps the work in runOnUiThread so it may be called from any thread; setCancelable(false)
     * stops the back key and outside touches from closing the dialog, and the transparent window
     * background leaves only ErrorDialog's own layout visible.
     */
    public void SetToastErrorMessage(final String Error) {
        runOnUiThread(new Runnable() {
            public void run() {
                ErrorDialog errorDialog = new ErrorDialog(act, Error);
                errorDialog.setCancelable(false);
                errorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                errorDialog.show();
            }
        });
    }

    /**
     * Sets the journey time to the device's current local time and refreshes the depart line.
     */
    public void setNow() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // Calendar.MONTH is zero-based, so an index of 2 becomes month 3 and is written as "-03".
        month++;
        display_time = "";
        api_time = "";
        // Builds a yyyy-MM-ddTHH:mm timestamp
        api_time = api_time + year;
        if (month > 9) {
            api_time = api_time + "-" + month;
        } else {
            api_time = api_time + "-0" + month;
        }
        if (day > 9) {
            api_time = api_time + "-" + day;
        } else {
            api_time = api_time + "-0" + day;
        }
        // Each field under 10 gets a leading zero, so hour 9 and minute 7 become "T09:07".
        if (hour > 9) {
            api_time = api_time + "T" + hour + ":";
        } else {
            api_time = api_time + "T0" + hour + ":";
        }
        if (minute > 9) {
            api_time = api_time + minute;
        } else {
            api_time = api_time + "0" + minute;
        }
        // display_time is derived from the finished api_time by OldMyApp.convertDate with the
        // current language; departArrive then shows it with the depart or arrive prefix.
        display_time = OldMyApp.convertDate(api_time, "", context, lang_id);
        departArrive();
    }

    /**
     * Builds the prefix from depart and appends display_time directly with no separator. Each row
     * is overwritten only when its value is non-null, so an unset location keeps its placeholder
     * label and a null time leaves the depart line unchanged.
     */
    public void departArrive() {
        String display_depart = "";
        if (depart == 0) {
            if (lang_id == 1) {
                display_depart = display_depart + getResources().getString(R.string.departing_eng);
            } else {
                display_depart = display_depart + getResources().getString(R.string.departing_cy);
            }
        } else {
            if (lang_id == 1) {
                display_depart = getResources().getString(R.string.arriving_eng);
            } else {
                display_depart = getResources().getString(R.string.arriving_cy);
            }
        }
        if (!(display_time == null)) {
            depart_tv.setText(display_depart + display_time);
        }
        if (!(to_location == null)) {
            to_location_tv.setText(to_location);
        }
        if (!(from_location == null)) {
            current_location_tv.setText(from_location);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker returns a result other than RESULT_OK and leaves every field as it
        // was. Otherwise each key present in the returned extras replaces its field, and
        // departArrive repaints the time and both location rows.
        if (resultCode == RESULT_OK) {
            // Bundle.getInt returns 0 for a missing key, so type becomes 0 when the picker does
            // not send it.
            type = data.getExtras().getInt("type");
            if (data.getExtras().containsKey("type")) {
                type = data.getExtras().getInt("type");
            }
            if (data.getExtras().containsKey("depart")) {
                depart = data.getExtras().getInt("depart");
            }
            if (data.getExtras().containsKey("display_time")) {
                display_time = data.getExtras().getString("display_time");
            }
            if (data.getExtras().containsKey("api_time")) {
                api_time = data.getExtras().getString("api_time");
            }
            if (data.getExtras().containsKey("transport")) {
                transport = data.getExtras().getString("transport");
            }
            if (data.getExtras().containsKey("from_lat")) {
                from_lat = data.getExtras().getDouble("from_lat");
            }
            if (data.getExtras().containsKey("from_lng")) {
                from_lng = data.getExtras().getDouble("from_lng");
            }
            if (data.getExtras().containsKey("from_location")) {
                from_location = data.getExtras().getString("from_location");
            }
            if (data.getExtras().containsKey("to_lat")) {
                to_lat = data.getExtras().getDouble("to_lat");
            }
            if (data.getExtras().containsKey("to_lng")) {
                to_lng = data.getExtras().getDouble("to_lng");
            }
            if (data.getExtras().containsKey("to_location")) {
                to_location = data.getExtras().getString("to_location");
            }
            if (data.getExtras().containsKey("transport_type")) {
                transport_type = data.getExtras().getInt("transport_type");
            }
            // One repaint after all keys are merged, so the time and location rows reflect the
            // combined result of the picker.
            departArrive();
        }
    }

}
