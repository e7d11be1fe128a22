/*
 * Shows place suggestions as the user types and geocodes typed text on request, then hands the
 * chosen place back to the caller. Any edit that leaves three or more characters calls
 * AddSearchSuggestions, which runs the suggestion loader. The search button and the keyboard
 * action call geocodeText instead. Both loaders report to onLoadFinished, which either fills the
 * list through loadAdapter or passes one geocoded Suggestions to geocodeEnd. A list tap or a
 * successful geocode sets lat, lng and stopname and then calls setActivityResult, which ends the
 * screen.
 */
package com.pelvodex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.pelvodex.adapters.AutoCompleteAdapter;
import com.pelvodex.globals.GPSTrackerService;
import com.pelvodex.globals.OldMyApp;
import com.pelvodex.http.SilverRailApi;
import com.pelvodex.loader.AppLoaders;

import java.util.ArrayList;
import java.util.Timer;

import objects.Markers;
import objects.Suggestions;

/**
 * Lets the user pick a place, either from a search suggestion or by geocoding free text, and
 * returns it with setResult. Loader id 140 fetches suggestions and id 150 geocodes. The id field
 * records which request was issued last; onLoadFinished reads the finished loader's id to decide
 * what shape the result has. type 1 replaces the journey's from point and type 2 its to point; any
 * other value returns a bare lat, lng and stopname.
 */
public class LocationResultsActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks {
    private Activity act;
    private AutoCompleteAdapter adapter;
    private AutoCompleteAdapter adapter_old;
    public Bundle args;
    private Button back;
    private Context context;
    private GPSTrackerService gps;
    private TextView header_text;
    private int lang_id;
    private String lon_lat;
    private ListView lv;
    public LoaderManager manager;
    private GoogleMap map;
    private MapFragment mapfrag;
    private Button near_me;
    private SilverRailApi sapi;
    private ImageButton search_button;
    private AutoCompleteTextView search_text;
    private SharedPreferences shared_preferences;
    private SharedPreferences.Editor shared_preferences_editor;
    private Thread thread;
    /**
     * Its thread starts with it, so it is cancelled when the screen is destroyed.
     */
    private Timer timer = new Timer();
    /**
     * Starts at 140; AddSearchSuggestions sets it back to 140 and geocodeText sets it to 150, and
     * both then pass it to the loader manager.
     */
    public int id = 140;
    /**
     * Last loader returned by initLoader or restartLoader, from either request. It stays null
     * until the first load starts, which keeps AddSearchSuggestions on initLoader for its first
     * run.
     */
    private Loader loader_dep = null;
    /**
     * Text last sent for geocoding; geocodeEnd returns it as the stopname instead of any name the
     * result carries.
     */
    private String gc_text = null;
    /**
     * Boxed, so null means no place has been picked yet.
     */
    private Double lat = null;
    private Double lng = null;
    private String stopname = null;
    /**
     * Journey values copied from the intent. Absent keys leave 0.0 or null, and those values are
     * what setActivityResult returns for the end that is not replaced.
     */
    private double from_lat;
    private double from_lng;
    private double to_lat;
    private double to_lng;
    private String from_location = null;
    private String to_location = null;
    private Toast toast = null;
    private ArrayList<Markers> markers = new ArrayList<>();
    /**
     * For example, typing "Ca" starts no suggestion load, while typing "Car" does.
     */
    private int MIN_CHAR_SEARCH = 3;
    /**
     * items is what the adapter is given; it only takes a result list when that list is non-empty.
     */
    private ArrayList<Suggestions> items = new ArrayList<>();
    /**
     * Takes every non-null suggestion result, empty ones included.
     */
    private ArrayList<Suggestions> itemss = new ArrayList<>();
    /**
     * Last geocode result, read by geocodeEnd.
     */
    private Suggestions sg = null;
    private String search_text1 = null;
    /**
     * Defaults to 1 when the intent has no depart key, and is returned as is for types above 0.
     */
    private int depart = 1;
    private String display_time = null;
    private String api_time = null;
    private String transport = null;
    private int type = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_result);
        this.act = this;
        this.context = this;
        // Each key is read only if present, so any missing value keeps its field default.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("type")) {
                this.type = getIntent().getExtras().getInt("type");
            }
            if (getIntent().getExtras().containsKey("depart")) {
                this.depart = getIntent().getExtras().getInt("depart");
            }
            if (getIntent().getExtras().containsKey("display_time")) {
                this.display_time = getIntent().getExtras().getString("display_time");
            }
            if (getIntent().getExtras().containsKey("api_time")) {
                this.api_time = getIntent().getExtras().getString("api_time");
            }
            if (getIntent().getExtras().containsKey("transport")) {
                this.transport = getIntent().getExtras().getString("transport");
            }
            if (getIntent().getExtras().containsKey("from_lat")) {
                this.from_lat = getIntent().getExtras().getDouble("from_lat");
            }
            if (getIntent().getExtras().containsKey("from_lng")) {
                this.from_lng = getIntent().getExtras().getDouble("from_lng");
            }
            if (getIntent().getExtras().containsKey("from_location")) {
                this.from_location = getIntent().getExtras().getString("from_location");
            }
            if (getIntent().getExtras().containsKey("to_lat")) {
                this.to_lat = getIntent().getExtras().getDouble("to_lat");
            }
            if (getIntent().getExtras().containsKey("to_lng")) {
                this.to_lng = getIntent().getExtras().getDouble("to_lng");
            }
            if (getIntent().getExtras().containsKey("to_location")) {
                this.to_location = getIntent().getExtras().getString("to_location");
            }
            getIntent().getExtras().containsKey("location_name");
        }
        this.header_text = (TextView) findViewById(R.id.header_text);
        OldMyApp.createFont(getBaseContext(), this.header_text, "gorditamedium-webfont.ttf");
        this.near_me = (Button) findViewById(R.id.near_me);
        this.near_me.setVisibility(View.GONE);
        // A lang_id of 1 selects the _eng strings; every other value, including the default 0,
        // selects the _cy ones.
        this.shared_preferences = getBaseContext().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        this.lang_id = this.shared_preferences.getInt("lang_id", 0);
        this.lv = (ListView) findViewById(R.id.results_view);
        this.search_text = (AutoCompleteTextView) findViewById(R.id.search_text_m);
        OldMyApp.createFont(getBaseContext(), this.search_text, "gorditaregular-webfont.ttf");
        this.back = (Button) findViewById(R.id.back);
        String search_hint = "";
        String back_text = "";
        String header_text_txt = "";
        if (this.lang_id == 1) {
            search_hint = getResources().getString(R.string.eng_search);
            back_text = getResources().getString(R.string.back_eng);
            getResources().getString(R.string.near_me_eng);
            header_text_txt = getResources().getString(R.string.locations_eng);
        } else {
            search_hint = getResources().getString(R.string.cy_search);
            back_text = getResources().getString(R.string.back_cy);
            getResources().getString(R.string.near_me_cy);
            header_text_txt = getResources().getString(R.string.locations_cy);
        }
        this.search_text.setHint(search_hint);
        this.back.setText(back_text);
        this.header_text.setText(header_text_txt);
        if (this.search_text1 != null) {
            this.search_text.setText(this.search_text1);
        }
        this.sapi = new SilverRailApi(getBaseContext());
        this.search_button = (ImageButton) findViewById(R.id.search_button);
        this.back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LocationResultsActivity.this.finish();
            }
        });
        this.search_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty text does nothing here; geocodeText also skips text of one character.
                if (LocationResultsActivity.this.search_text.getText().toString().length() > 0) {
                    LocationResultsActivity.this.geocodeText(LocationResultsActivity.this.search_text.getText().toString());
                }
            }
        });
        this.search_text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Both paths return false, so the editor still runs its default handling for the
                // action.
                if (LocationResultsActivity.this.search_text.getText().toString().length() > 0) {
                    LocationResultsActivity.this.geocodeText(LocationResultsActivity.this.search_text.getText().toString());
                    return false;
                }
                return false;
            }
        });
        this.search_text.addTextChangedListener(new TextWatcher() {
            private final long DELAY = 500;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reads the field's current text rather than s. Each edit at or above the minimum
                // starts a fresh suggestion load.
                if (LocationResultsActivity.this.search_text.getText().toString().length() >= LocationResultsActivity.this.MIN_CHAR_SEARCH) {
                    LocationResultsActivity.this.AddSearchSuggestions();
                }
            }
        });
        // If the field is still empty at this point, the length check in AddSearchSuggestions
        // starts no load.
        AddSearchSuggestions();
    }

    /**
     * parseDouble throws NumberFormatException if the geocoded latitude or longitude is not a
     * number.
     */
    private void geocodeEnd() {
        if (this.sg != null && (this.sg instanceof Suggestions)) {
            this.lng = Double.valueOf(Double.parseDouble(this.sg.getlongitude()));
            this.lat = Double.valueOf(Double.parseDouble(this.sg.getlatitude()));
            this.stopname = this.gc_text;
            setActivityResult();
        }
    }

    @Override
    public AppLoaders onCreateLoader(int id, Bundle args) {
        return new AppLoaders(this.context, args);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The loader that finished decides the shape. Under id 150 the data must be a single
        // Suggestions, and anything else, null included, shows the error dialog. Every other id
        // expects an ArrayList of Suggestions, and a null one is ignored.
        if (loader.getId() == 150) {
            if (data instanceof Suggestions) {
                this.sg = (Suggestions) data;
                geocodeEnd();
            } else {
                SetToastErrorMessage("Address cannot be found");
            }
            return;
        }
        if (data != null) {
            // Only lists with at least one entry reach loadAdapter below.
            ArrayList<Suggestions> results = (ArrayList<Suggestions>) data;
            if (results != null) {
                if (this.itemss.size() > 0) {
                    this.itemss.clear();
                }
                this.itemss = results;
                if (this.itemss.size() > 0) {
                    this.items = this.itemss;
                    loadAdapter();
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    protected void onDestroy() {
        this.timer.cancel();
        super.onDestroy();
    }

    /**
     * Starts the load under id 150 so that the callback treats the result as one geocoded place.
     * Text of a single character starts no load.
     */
    private void geocodeText(String text) {
        // Saved so geocodeEnd can return the typed text as the place name.
        this.gc_text = text;
        this.id = 150;
        this.manager = getSupportLoaderManager();
        this.manager.getLoader(150);
        this.args = new Bundle();
        this.args.putString("function_type", "geocodeResult");
        this.args.putString("str_identifier", text);
        if (text.toString() != null && text.length() > 1) {
            // Destroying the loader first drops any earlier geocode, so restartLoader builds a new
            // one with this text. forceLoad then starts the fetch at once.
            this.manager.destroyLoader(this.id);
            this.loader_dep = this.manager.restartLoader(this.id, this.args, this);
            this.loader_dep.forceLoad();
        }
    }

    /**
     * Posts to the UI thread so that it can be called from loader callbacks. The dialog cannot be
     * dismissed with back or an outside tap, and ColorDrawable(Color.TRANSPARENT) makes the window
     * background transparent.
     */
    public void SetToastErrorMessage(final String Error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ErrorDialog dialog = new ErrorDialog(LocationResultsActivity.this.act, Error);
                dialog.setCancelable(false);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.show();
            }
        });
    }

    /**
     * Starts loader 140 with the field's current text as str_identifier. Text shorter than two
     * characters starts nothing.
     */
    private void AddSearchSuggestions() {
        this.id = 140;
        this.manager = getSupportLoaderManager();
        Loader loader = this.manager.getLoader(140);
        this.args = new Bundle();
        this.args.putString("function_type", "SearchSuggestions");
        this.args.putString("str_identifier", this.search_text.getText().toString());
        if (this.search_text.getText().toString() != null && this.search_text.getText().toString().length() > 1) {
            // initLoader reuses an existing loader and ignores new args. So once loader 140 exists
            // and a loader has been started, it is destroyed and restarted to pick up the new
            // text.
            if (loader != null && this.loader_dep != null) {
                this.manager.destroyLoader(this.id);
                this.loader_dep = this.manager.restartLoader(this.id, this.args, this);
            } else {
                this.loader_dep = this.manager.initLoader(this.id, this.args, this);
            }
            // forceLoad triggers the fetch straight away, whichever of the two paths was taken.
            this.loader_dep.forceLoad();
        }
    }

    /**
     * Creates the adapter on the first non-empty result. Later results are handed to that same
     * adapter through SetItems, followed by a data change notice.
     */
    public void loadAdapter() {
        if (this.items.size() > 0) {
            this.adapter_old = this.adapter;
            if (this.adapter_old != null) {
                this.adapter_old.SetItems(this.items);
                this.adapter.notifyDataSetChanged();
                this.lv.setAdapter(this.adapter);
            } else {
                this.adapter = new AutoCompleteAdapter(this.act, this.items);
                this.lv.setAdapter(this.adapter);
            }
            // Set again on every load. A tap parses the chosen suggestion's coordinates and
            // returns its actual_name as the stopname.
            this.lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Suggestions item = (Suggestions) LocationResultsActivity.this.adapter.getItem(position);
                    LocationResultsActivity.this.lat = Double.valueOf(Double.parseDouble(item.getlatitude()));
                    LocationResultsActivity.this.lng = Double.valueOf(Double.parseDouble(item.getlongitude()));
                    LocationResultsActivity.this.stopname = item.getactual_name();
                    LocationResultsActivity.this.setActivityResult();
                }
            });
            this.search_text.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                }
            });
        }
    }

    /**
     * Precondition: lat and lng are set, since they are unboxed for type 1 and type 2. For those
     * types the other end of the journey keeps the values received in the intent, so the caller
     * gets the whole journey back. Finishing ends the pick.
     */
    public void setActivityResult() {
        Intent returnIntent = new Intent();
        if (this.type == 1) {
            this.from_lat = this.lat.doubleValue();
            this.from_lng = this.lng.doubleValue();
            this.from_location = this.stopname;
        } else if (this.type == 2) {
            this.to_lat = this.lat.doubleValue();
            this.to_lng = this.lng.doubleValue();
            this.to_location = this.stopname;
        } else {
            // Boxed Doubles select the Serializable overload of putExtra. The Bundle still holds a
            // Double, so getDoubleExtra can read these values.
            returnIntent.putExtra("lng", this.lng);
            returnIntent.putExtra("lat", this.lat);
            returnIntent.putExtra("stopname", this.stopname);
        }
        // This tests type > 0, not just 1 or 2. So type 3 gets both the bare lat, lng and stopname
        // and the whole journey, while type 0 or a negative type gets only the bare values.
        if (this.type > 0) {
            returnIntent.putExtra("type", this.type);
            returnIntent.putExtra("depart", this.depart);
            returnIntent.putExtra("display_time", this.display_time);
            returnIntent.putExtra("api_time", this.api_time);
            returnIntent.putExtra("transport", this.transport);
            returnIntent.putExtra("from_lat", this.from_lat);
            returnIntent.putExtra("from_lng", this.from_lng);
            returnIntent.putExtra("from_location", this.from_location);
            returnIntent.putExtra("to_lat", this.to_lat);
            returnIntent.putExtra("to_lng", this.to_lng);
            returnIntent.putExtra("to_location", this.to_location);
        }
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
