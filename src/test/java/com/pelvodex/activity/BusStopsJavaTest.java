/*
 * Robolectric tests drive the app's older Java screens from launch: menu() lets SplashActivity
 * hand over to MenuActivity, tile() taps a grid entry and returns the intent it starts, and open()
 * builds the target activity from that intent and drains the main looper. Network calls go to
 * StandInServer, started before each test, and waitFor holds a test until a condition shows that
 * an asynchronous load has ended. Favourites live in OldMyApp's store in the app's files and are
 * read back through getFavs. Where one activity answers another, the tests pass the result back by
 * hand with receiveResult.
 */
package com.pelvodex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.pelvodex.adapters.AutoCompleteAdapter;
import com.pelvodex.adapters.DepartureAdapter;
import com.pelvodex.fragements.StreetViewFragment;
import com.pelvodex.globals.OldMyApp;
import com.pelvodex.http.SilverRailApi;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.stream.Collectors;
import objects.DepartureDetail;
import objects.Favourite;
import objects.Markers;
import objects.Suggestions;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Java part: favourites, bus stop finder, departures and web pages from SplashActivity, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class BusStopsJavaTest {
    /**
     * Stop uid shared by the favourites and departures tests; the favourites-store test also
     * passes it lower-cased and expects it to name the same stop.
     */
    static final String SWANSEA = "UKWales:5810AWA10001";
    /**
     * The three forms a departure row's time may take, such as "12 mins", "9:05" or "14:30", and
     * "due"; the English words only.
     */
    static final String TIME_LABEL = "\\d+ mins|\\d{1,2}:\\d\\d|due";
    Context app;

    /**
     * Runs before each test so every screen's HTTP calls reach the server; app is the Robolectric
     * application whose files and preferences the favourites and language tests use.
     */
    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds SplashActivity, then builds a MenuActivity from the intent the splash started,
     * without checking that intent's target class; open() is the helper that does check.
     */
    static MenuActivity menu() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advances the paused main looper by three seconds, firing the splash's delayed work
        // queued within that time so it starts its next activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return Robolectric.buildActivity(MenuActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
    }

    /** Taps a tile's label as the menu wires it; returns the intent it starts. */
    static Intent tile(Activity menu, int grid, int position) {
        GridView g = menu.findViewById(grid);
        // The view comes from the adapter, not the laid-out grid, so the click runs whatever
        // listener the adapter sets on item_name; position counts from 0 within the chosen grid.
        g.getAdapter().getView(position, null, g).findViewById(R.id.item_name).performClick();
        // getNextStartedActivity takes the intent off the queue, so a second call returns the next
        // one or null.
        return shadowOf(menu).getNextStartedActivity();
    }

    /**
     * Fails at once if the intent names another class, then creates, starts and resumes the
     * activity and drains the main looper so work posted during start-up has run.
     */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static String text(View root, int id) {
        // Throws ClassCastException when id names a view that is not a TextView, and
        // NullPointerException when root has no view with that id.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The list's own row when it is laid out, else one the adapter makes. */
    static View row(ListView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt counts from the first visible row, so position is shifted by it: with first
        // visible position 2, position 3 is child 1. A row off screen or not yet laid out gives
        // null.
        View shown = list.getChildAt(position - list.getFirstVisiblePosition());
        return shown != null ? shown : list.getAdapter().getView(position, null, list);
    }

    /**
     * getMapAsync hands the map over in a posted callback, so the looper is idled before reading;
     * the one-element array lets the lambda pass the map out, and null comes back if the callback
     * had not run.
     */
    static GoogleMap map(BusStopFinderActivity finder) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) finder.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /**
     * Titles in the map's marker order; tests compare them as lists, so the order the screen adds
     * markers in matters.
     */
    static List<String> titles(GoogleMap map) {
        return map.getMarkers().stream().map(Marker::getTitle).collect(Collectors.toList());
    }

    static Intent busStopIntent() {
        // The extras BusStopsActivity reads for the Swansea stop; lat and lon are the position the
        // Street View check expects back.
        return new Intent(RuntimeEnvironment.getApplication(), BusStopsActivity.class).putExtra("stopuid", SWANSEA)
                .putExtra("location_name", "Swansea Bus Station").putExtra("location_extra", "Plymouth Street")
                .putExtra("lat", 51.6177).putExtra("lon", -3.9442);
    }

    /** Waits for the departures and checks each row: a route of the stop, its headsign, a time label. */
    static ListView departures(BusStopsActivity stop) throws Exception {
        ListView list = stop.findViewById(R.id.listView1);
        // Waits until the departures load has set an adapter on the list.
        StandInServer.waitFor(() -> list.getAdapter() != null);
        // The server answers this stop with six departures; the checks below expect X1 rows to
        // head to Cardiff and route 4 rows to Mumbles.
        assertEquals(6, list.getAdapter().getCount());
        for (int i = 0; i < 6; i++) {
            View row = row(list, i);
            String line = text(row, R.id.bus_stop);
            assertEquals(line.equals("X1") ? "Cardiff" : "Mumbles", text(row, R.id.heading_to));
            assertTrue(line, line.equals("X1") || line.equals("4"));
            // String.matches anchors both ends, so the whole label must be one of the TIME_LABEL
            // forms.
            assertTrue(text(row, R.id.time), text(row, R.id.time).matches(TIME_LABEL));
        }
        // last_updated is looked up from the window's decor view, not the list, and must show a
        // two-digit hour and minute.
        assertTrue(text(stop.getWindow().getDecorView(), R.id.last_updated).matches("Last updated \\d\\d:\\d\\d"));
        return list;
    }

    @Test
    public void favouritesListOpensAStopAndDeletesOnLongPressYes() throws Exception {
        // Saved before the menu opens; true adds a stop not yet stored, and the list shows
        // favourites in the order they were saved.
        OldMyApp.Fav(51.6177, -3.9442, "Swansea Bus Station", SWANSEA, app, true, "Plymouth Street");
        OldMyApp.Fav(51.4762, -3.1793, "Cardiff Central Bus Station", "UKWales:5710AWA10001", app, true, "Wood Street");
        // Tile 4 of the upper grid opens FavouritesActivity.
        FavouritesActivity favs = open(FavouritesActivity.class, tile(menu(), R.id.menu_list, 4));
        ListView list = favs.findViewById(R.id.lv);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Swansea Bus Station", text(row(list, 0), R.id.stop_name));
        assertEquals("Plymouth Street", text(row(list, 0), R.id.other_text));

        // A plain click on the shown row opens the stop with the favourite's extras, including its
        // extra line.
        row(list, 0).performClick();
        Intent opened = shadowOf(favs).getNextStartedActivity();
        assertEquals("Plymouth Street", opened.getStringExtra("location_extra"));
        BusStopsActivity stop = open(BusStopsActivity.class, opened);
        assertEquals("Swansea Bus Station", text(stop.getWindow().getDecorView(), R.id.header_text));
        // Checks the opened stop loads its six departures before going back to the list.
        departures(stop);

        // The second row must be laid out, so row(list, 1) returns the list's own view and the
        // long press reaches the list's long-click listener rather than a detached adapter view.
        assertTrue(list.getChildAt(1) != null);
        row(list, 1).performLongClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to delete this?", text(prompt.getWindow().getDecorView(), R.id.error_txt));
        // Yes closes the prompt and removes the Cardiff favourite from both the adapter and the
        // stored list.
        prompt.findViewById(R.id.btn_yes).performClick();
        assertFalse(prompt.isShowing());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Swansea Bus Station", text(row(list, 0), R.id.stop_name));
        assertEquals(1, OldMyApp.getFavs(app).size());
    }

    static void standAt(double lat, double lon) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    static void assertCentre(GoogleMap map, double lat, double lon) {
        LatLng centre = map.getCameraPosition().target;
        assertTrue(centre.toString(), Math.abs(centre.latitude - lat) < 0.03 && Math.abs(centre.longitude - lon) < 0.05);
    }

    @Test
    public void busStopFinderShowsNearbyStopsNearMeSearchesAPlaceAndOpensAStop() throws Exception {
        // Both location permissions are granted so the finder may read the simulated position.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A position near Cardiff Central Bus Station.
        standAt(51.4790, -3.1780);
        BusStopFinderActivity finder = open(BusStopFinderActivity.class, tile(menu(), R.id.menu_list, 2));
        GoogleMap map = map(finder);
        // Waits for the first markers, which come in the order the server lists the stops.
        StandInServer.waitFor(() -> !map.getMarkers().isEmpty());
        assertEquals(Arrays.asList("Cardiff Central Bus Station", "Queen Street Station", "Culverhouse Cross"), titles(map));
        assertEquals("Wood Street", map.getMarkers().get(0).getSnippet());
        // The camera is expected at 51.476, -3.213, about 0.035 degrees of longitude west of the
        // user's position, within assertCentre's tolerance of 0.03 latitude and 0.05 longitude.
        assertCentre(map, 51.476, -3.213);

        standAt(51.6190, -3.9430);
        // Moving the position and tapping near_me reloads stops around the new place.
        finder.findViewById(R.id.near_me).performClick();
        // The wait is on a title that only the new answer has.
        StandInServer.waitFor(() -> titles(map).contains("Swansea Bus Station"));
        assertEquals(Arrays.asList("Swansea Bus Station", "Uplands Crescent", "Sketty Cross", "Oystermouth Square"), titles(map));
        assertCentre(map, 51.595, -3.972);

        // The search opens LocationResultsActivity; Robolectric does not pass its result back by
        // itself, so receiveResult below delivers it to the finder.
        finder.findViewById(R.id.search_area).performClick();
        Intent search = shadowOf(finder).getNextStartedActivity();
        LocationResultsActivity place = open(LocationResultsActivity.class, search);
        ((TextView) place.findViewById(R.id.search_text_m)).setText("Newport");
        ListView suggestions = place.findViewById(R.id.results_view);
        // Waits for typing to load suggestions before searching.
        StandInServer.waitFor(() -> suggestions.getAdapter() != null);
        place.findViewById(R.id.search_button).performClick();
        // The place screen finishes once it has set its result.
        StandInServer.waitFor(place::isFinishing);
        shadowOf(finder).receiveResult(search, shadowOf(place).getResultCode(), shadowOf(place).getResultIntent());
        StandInServer.waitFor(() -> titles(map).contains("Newport Bus Station"));
        assertEquals(Arrays.asList("Newport Bus Station", "Castleton"), titles(map));
        // The finder's search box then shows the chosen place's name.
        assertEquals("Newport", text(finder.getWindow().getDecorView(), R.id.search_text));
        assertCentre(map, 51.565, -3.034);

        // Clicking the first marker's info window starts BusStopsActivity with that stop's uid,
        // name and street; the street is trimmed before the check, so surrounding spaces are
        // tolerated.
        map.clickInfoWindow(map.getMarkers().get(0));
        Intent stop = shadowOf(finder).getNextStartedActivity();
        assertEquals(BusStopsActivity.class.getName(), stop.getComponent().getClassName());
        assertEquals("UKWales:5390NPA10001", stop.getStringExtra("stopuid"));
        assertEquals("Newport Bus Station", stop.getStringExtra("location_name"));
        assertEquals("Kingsway", stop.getStringExtra("location_extra").trim());
    }

    @Test
    public void placeSearchSaysAnUnknownPlaceCannotBeFoundAndNeverAFoundOne() throws Exception {
        // No location permission is granted here, so the finder may show a message of its own
        // before the search opens.
        BusStopFinderActivity finder = open(BusStopFinderActivity.class, tile(menu(), R.id.menu_list, 2));
        finder.findViewById(R.id.search_area).performClick();
        LocationResultsActivity place = open(LocationResultsActivity.class, shadowOf(finder).getNextStartedActivity());
        Dialog finderOwn = ShadowDialog.getLatestDialog();   // the finder's own message, if it showed one
        TextView search = place.findViewById(R.id.search_text_m);
        // A name the server finds no place for.
        search.setText("Llanzzyxq");
        // Waits for the suggestion loads started by typing to end, so the search below runs on its
        // own.
        StandInServer.waitFor(() -> !place.getSupportLoaderManager().hasRunningLoaders());
        place.findViewById(R.id.search_button).performClick();
        // Waits for a dialog other than any the finder had shown, which is the not-found message.
        StandInServer.waitFor(() -> ShadowDialog.getLatestDialog() != finderOwn);
        Dialog notFound = ShadowDialog.getLatestDialog();
        assertEquals("Address cannot be found", text(notFound.getWindow().getDecorView(), R.id.error_txt));
        notFound.findViewById(R.id.btn_yes).performClick();
        // After the message is dismissed the place screen stays open for another try.
        assertFalse(place.isFinishing());

        // searched before the suggestions come back: whichever load ends first, no dialog
        search.setText("Bridgend");
        place.findViewById(R.id.search_button).performClick();
        // Waits both for the finish and for every loader to end, so a late suggestion result has
        // had its chance to show a dialog.
        StandInServer.waitFor(() -> place.isFinishing() && !place.getSupportLoaderManager().hasRunningLoaders());
        // assertSame: the latest dialog is still the dismissed not-found one, so no new dialog
        // appeared.
        assertSame(notFound, ShadowDialog.getLatestDialog());
        assertEquals("Bridgend", shadowOf(place).getResultIntent().getStringExtra("stopname"));
    }

    @Test
    public void busStopShowsDeparturesRefreshesTogglesFavouriteStreetViewAndPlansFromHere() throws Exception {
        menu();
        BusStopsActivity stop = open(BusStopsActivity.class, busStopIntent());
        ListView list = departures(stop);

        SwipeRefreshLayout swipe = stop.findViewById(R.id.container);
        // Kept to prove the refresh swaps in a new adapter rather than updating the old one.
        BaseAdapter before = (BaseAdapter) list.getAdapter();
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // The screen clears the spinner when the refreshed load ends.
        StandInServer.waitFor(() -> !swipe.isRefreshing());
        assertTrue(before != list.getAdapter());
        departures(stop);

        View favourite = stop.findViewById(R.id.favourite);
        // Colours are ARGB: 0xFFB62D40 while the stop is not a favourite, 0xFF00BDAC once saved.
        assertEquals(0xFFB62D40, ((ColorDrawable) favourite.getBackground()).getColor());
        favourite.performClick();
        assertEquals(0xFF00BDAC, ((ColorDrawable) favourite.getBackground()).getColor());
        Favourite saved = OldMyApp.getFavs(app).get(0);
        // The saved favourite carries the stop uid, name and extra line from the intent.
        assertEquals(SWANSEA + " Swansea Bus Station Plymouth Street",
                saved.getstopuid() + " " + saved.getLocation_name() + " " + saved.getLocation_name_extra());
        // A second click removes it, restoring the first colour and emptying the store.
        favourite.performClick();
        assertEquals(0xFFB62D40, ((ColorDrawable) favourite.getBackground()).getColor());
        assertTrue(OldMyApp.getFavs(app).isEmpty());

        // Street view shows StreetViewFragment in R.id.main, positioned at the lat and lon the
        // intent carried.
        stop.findViewById(R.id.street_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = stop.getSupportFragmentManager().findFragmentById(R.id.main);
        assertTrue(shown instanceof StreetViewFragment);
        LatLng[] at = new LatLng[1];
        ((SupportStreetViewPanoramaFragment) shown).getStreetViewPanoramaAsync(p -> at[0] = p.getPosition());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new LatLng(51.6177, -3.9442), at[0]);
        // back pops the fragment and leaves the activity running.
        stop.findViewById(R.id.back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(stop.isFinishing());
        assertFalse(stop.getSupportFragmentManager().findFragmentById(R.id.main) instanceof StreetViewFragment);

        // The footer starts the journey planner with this stop as the current location.
        stop.findViewById(R.id.footer).performClick();
        JourneyPlannerActivity planner = open(JourneyPlannerActivity.class, shadowOf(stop).getNextStartedActivity());
        assertEquals("Swansea Bus Station", text(planner.getWindow().getDecorView(), R.id.current_location));
    }

    @Test
    public void webPagesLoadFromTheServerAndHandOnPdfMailAndPhoneLinks() throws Exception {
        MenuActivity menu = menu();
        // Each tile pairs with the heading its page must carry, by index; positions count from 0
        // within each grid.
        int[][] tiles = {{R.id.menu_list, 1}, {R.id.menu_list, 3}, {R.id.menu_list, 5},
                {R.id.menu_list_below, 0}, {R.id.menu_list_below, 1}, {R.id.menu_list_below, 2}};
        String[] headings = {"Timetables", "Disruptions", "Cardiff Airport flights", "@exampletransit", "About", "Feedback"};
        WebViewHolderActivity page = null;
        for (int i = 0; i < tiles.length; i++) {
            Intent intent = tile(menu, tiles[i][0], tiles[i][1]);
            page = open(WebViewHolderActivity.class, intent);
            // The header shows the title extra the tile put in the intent.
            assertEquals(intent.getStringExtra("title"), text(page.getWindow().getDecorView(), R.id.header_text));
            String url = shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl();
            // The pelvodex.server system property holds the server's base URL, and each page must
            // load from it.
            assertTrue(url, url.startsWith(System.getProperty("pelvodex.server")));
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            assertEquals(url, 200, c.getResponseCode());
            // The test fetches the URL itself; useDelimiter("\\A") makes the Scanner read the
            // whole body as one token, which must hold the page's h1.
            assertTrue(url, new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next().contains("<h1>" + headings[i] + "</h1>"));
        }

        // page is the last one opened, the Feedback page.
        WebView web = page.findViewById(R.id.webView1);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Pdf and mail links are expected as ACTION_VIEW and phone numbers as ACTION_DIAL, each
        // with the link as data.
        String[][] links = {{"https://www.transit.example/leaflets/x1.pdf", Intent.ACTION_VIEW},
                {"mailto:help@transit.example", Intent.ACTION_VIEW}, {"tel:08001234567", Intent.ACTION_DIAL}};
        for (String[] link : links) {
            // true means the WebView does not load the link itself.
            assertTrue(client.shouldOverrideUrlLoading(web, link[0]));
            Intent handedOn = shadowOf(page).getNextStartedActivity();
            assertEquals(link[1], handedOn.getAction());
            assertEquals(Uri.parse(link[0]), handedOn.getData());
        }
        // A link on the server stays in the WebView and starts no activity.
        assertFalse(client.shouldOverrideUrlLoading(web, System.getProperty("pelvodex.server") + "disruptions/"));
        assertEquals(null, shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void departureTimeLabelsAreMinutesUnderHalfAnHourThenClockTimeElseDue() {
        // The 'Z' and the millis are quoted literals, so the formatter writes times in the JVM's
        // default zone.
        SimpleDateFormat aimed = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.000Z'");
        long now = System.currentTimeMillis();
        Date later = new Date(now + 45 * 60000);
        // The clock label for 45 minutes ahead: hour unpadded, minutes padded to two digits, so a
        // departure at five past two reads 14:05.
        String clock = later.getHours() + ":" + String.format("%02d", later.getMinutes());
        // 330 s is 5.5 minutes and reads 5 mins, so minutes round down; 1770 s reads 29 mins; 2700
        // s is 45 minutes, past half an hour, so it shows the clock; 30 s, a past time and no time
        // all read due; with an expected time of 630 s it wins over the aimed one and reads 10
        // mins.
        String[][] cases = { // expected, aimed offset in seconds (null: none), expected offset (null: none)
                {"5 mins", "330", null}, {"29 mins", "1770", null}, {clock, "2700", null}, {"due", "30", null},
                {"due", "-120", null}, {"due", null, null}, {"10 mins", "2700", "630"}};
        // lang_id 2 expects the words munud and ddyledus in place of mins and due; lang_id 1
        // expects the table's words unchanged.
        for (int lang : new int[]{1, 2}) {
            app.getSharedPreferences("SETTINGS", 0).edit().putInt("lang_id", lang).commit();
            ArrayList<DepartureDetail> rows = new ArrayList<>();
            for (String[] c : cases) {
                // DepartureDetail's third argument is the expected time and its fourth the aimed
                // one, matching the table's columns.
                rows.add(new DepartureDetail(null, null, c[2] == null ? null : aimed.format(new Date(now + Long.parseLong(c[2]) * 1000)),
                        c[1] == null ? null : aimed.format(new Date(now + Long.parseLong(c[1]) * 1000)), null, "Mumbles", "Bus", "4"));
            }
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            ListView list = new ListView(activity);
            DepartureAdapter adapter = new DepartureAdapter(activity, rows);
            for (int i = 0; i < cases.length; i++) {
                View row = adapter.getView(i, null, list);
                String expected = lang == 1 ? cases[i][0] : cases[i][0].replace("mins", "munud").replace("due", "ddyledus");
                assertEquals(expected, text(row, R.id.time));
                assertEquals("4 Mumbles", text(row, R.id.bus_stop) + " " + text(row, R.id.heading_to));
            }
        }
    }

    @Test
    public void favouritesStoreTogglesByStopReadsBackAndDeletes() {
        String cardiff = "UKWales:5710AWA10001";
        assertTrue(OldMyApp.getFavs(app).isEmpty());
        // Removing with false from an empty store returns false and writes no Fav.ser file.
        assertFalse(OldMyApp.Fav(51.6177, -3.9442, "Swansea Bus Station", SWANSEA, app, false, "Plymouth Street"));
        assertFalse(new File(app.getFilesDir(), "Fav.ser").exists());
        // true adds a stop not yet stored and returns true.
        assertTrue(OldMyApp.Fav(51.6177, -3.9442, "Swansea Bus Station", SWANSEA, app, true, "Plymouth Street"));
        assertTrue(OldMyApp.Fav(51.4762, -3.1793, "Cardiff Central Bus Station", cardiff, app, true, "Wood Street"));
        // false removes by stop uid ignoring case and every other argument, and returns true
        // because a favourite was removed.
        assertTrue(OldMyApp.Fav(0, 0, "any name", SWANSEA.toLowerCase(), app, false, null));
        List<Favourite> favs = OldMyApp.getFavs(app);
        assertEquals(2, favs.size());
        Favourite first = favs.get(0);
        assertEquals(Arrays.asList(51.6177, -3.9442, "Swansea Bus Station", SWANSEA, "Plymouth Street"),
                Arrays.asList(first.getLat(), first.getLon(), first.getLocation_name(), first.getstopuid(), first.getLocation_name_extra()));

        // Passing true for a stop already stored removes it instead and returns false, so the call
        // toggles.
        assertFalse(OldMyApp.Fav(51.6177, -3.9442, "Swansea Bus Station", SWANSEA, app, true, "Plymouth Street"));
        assertEquals(Arrays.asList(cardiff), OldMyApp.getFavs(app).stream().map(Favourite::getstopuid).collect(Collectors.toList()));
        // Re-adding appends at the end, after Cardiff.
        assertTrue(OldMyApp.Fav(51.6177, -3.9442, "Swansea Bus Station", SWANSEA, app, true, "Plymouth Street"));
        assertEquals(Arrays.asList(cardiff, SWANSEA), OldMyApp.getFavs(app).stream().map(Favourite::getstopuid).collect(Collectors.toList()));

        // deleteFav also matches the uid ignoring case.
        OldMyApp.deleteFav(app, cardiff.toUpperCase());
        assertEquals(Arrays.asList(SWANSEA), OldMyApp.getFavs(app).stream().map(Favourite::getstopuid).collect(Collectors.toList()));
        // Removing a stop that is not stored returns false.
        assertFalse(OldMyApp.Fav(51.4762, -3.1793, "Cardiff Central Bus Station", cardiff, app, false, "Wood Street"));
    }

    /** A stop with one title opens without an extra line; after a place result without a name the search opens unprefilled. */
    @Test
    public void finderOpensAOneTitleStopAndSearchesAgainAfterANamelessPlace() throws Exception {
        BusStopFinderActivity finder = open(BusStopFinderActivity.class, tile(menu(), R.id.menu_list, 2));
        GoogleMap map = map(finder);
        // Calls onLoadFinished directly with one Markers row, passing null for the loader, so no
        // network load is involved.
        finder.onLoadFinished(null, new ArrayList<>(Arrays.asList(new Markers(0, 0, "AWA81901", "UKWales:5810AWA81901",
                "Mumbles Pier", 51.569, -3.976, null, "Bus", "2", "51.569,-3.976", "S"))));
        map.clickInfoWindow(map.getMarkers().get(0));
        Intent stop = shadowOf(finder).getNextStartedActivity();
        assertEquals("UKWales:5810AWA81901 Mumbles Pier", stop.getStringExtra("stopuid") + " " + stop.getStringExtra("location_name"));
        assertFalse(stop.hasExtra("location_extra"));

        finder.findViewById(R.id.search_area).performClick();
        Intent search = shadowOf(finder).getNextStartedActivity();
        // A place result whose stopname is null.
        shadowOf(finder).receiveResult(search, Activity.RESULT_OK,
                new Intent().putExtra("stopname", (String) null).putExtra("lat", 51.5).putExtra("lng", -3.1));
        finder.findViewById(R.id.search_area).performClick();
        // The next search starts without a location_name extra.
        assertFalse(shadowOf(finder).getNextStartedActivity().hasExtra("location_name"));
    }

    /** Opened offline, the stop's list shows at rest, so a pull once online loads the departures. */
    @Test
    public void busStopOpenedOfflineLetsAPullLoadTheDepartures() throws Exception {
        menu();
        NetworkInfo mobile = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Marks the mobile network disconnected so the stop opens offline.
        shadowOf(mobile).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        BusStopsActivity stop = open(BusStopsActivity.class, busStopIntent());
        SwipeRefreshLayout swipe = stop.findViewById(R.id.container);
        // The swipe container is shown and not spinning, so a pull can start.
        assertTrue(swipe.isShown());
        assertFalse(swipe.isRefreshing());

        // Back online before the pull, so the refresh can reach the server.
        shadowOf(mobile).setConnectionStatus(NetworkInfo.State.CONNECTED);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        StandInServer.waitFor(() -> !swipe.isRefreshing());
        departures(stop);
    }

    /** A long press only asks to delete; a reused row drops the extra line of a favourite without one. */
    @Test
    public void favouriteLongPressOnlyPromptsAndAReusedRowShowsNoOldExtraLine() throws Exception {
        OldMyApp.Fav(51.6177, -3.9442, "Swansea Bus Station", SWANSEA, app, true, "Plymouth Street");
        // A favourite with no extra line.
        OldMyApp.Fav(51.5717, -3.9993, "Oystermouth Square", "UKWales:5810AWA30118", app, true, null);
        FavouritesActivity favs = open(FavouritesActivity.class, tile(menu(), R.id.menu_list, 4));
        ListView list = favs.findViewById(R.id.lv);
        View first = row(list, 0);
        // A real touch sequence: down, hold past the long-press timeout plus 200 ms, then up, so
        // the row sees a long press and not a tap.
        long down = SystemClock.uptimeMillis();
        first.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        first.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // No activity started: the up after the long press does not also count as a click.
        assertEquals(null, shadowOf(favs).getNextStartedActivity());

        BaseAdapter adapter = (BaseAdapter) list.getAdapter();
        // Row 0's fresh view shows Plymouth Street and is then passed as convertView for row 1,
        // whose extra line must be blanked rather than left over.
        View reused = adapter.getView(0, null, list);
        assertEquals("Plymouth Street", text(reused, R.id.other_text));
        assertEquals("", text(adapter.getView(1, reused, list), R.id.other_text));
    }

    /** Suggestions narrow as typed; one SilverRailApi's repeated searches and stop
     *  loads, and a timetable after a geocode, return only their own answers; the departure board request goes out. */
    @Test
    public void suggestionsNarrowAndRepeatedServiceCallsReturnOnlyTheirOwnAnswers() throws Exception {
        SilverRailApi api = new SilverRailApi(app);
        // Two identical searches give the same count, so a second call neither adds to nor loses
        // the first's results.
        int count = api.getAddressOptions("Ca").size();
        ArrayList<Suggestions> found = api.getAddressOptions("Ca");
        assertEquals(count, found.size());
        AutoCompleteAdapter adapter = new AutoCompleteAdapter(Robolectric.buildActivity(Activity.class).setup().get(), found);
        boolean[] done = {false};
        // Filter runs on a worker thread and reports through the listener, which sets done.
        adapter.getFilter().filter("cardiff", n -> done[0] = true);
        StandInServer.waitFor(() -> done[0]);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) shown.add(((Suggestions) adapter.getItem(i)).getactual_name());
        // Of the Ca suggestions only Cardiff and Cardiff Bay match cardiff.
        assertEquals(Arrays.asList("Cardiff", "Cardiff Bay"), shown);

        // Two stop loads in a row each give four stops.
        assertEquals(4, api.NearbyTransitStops("51.6190,-3.9430").size());
        assertEquals(4, api.NearbyTransitStops("51.6190,-3.9430").size());
        assertEquals("Newport", api.geocodeResult("Newport").getname());
        assertEquals(6, api.StopTimeTable(SWANSEA).size());

        // DepartureBoard's return is not checked; the SOAP request is then posted directly and its
        // reply must report Status true.
        api.DepartureBoard(SWANSEA);
        String reply = api.setSoapMsg("http://nextbus.mxdata.co.uk/nextbuses/1.0/1", "<Siri><MonitoringRef>5810AWA10001</MonitoringRef></Siri>");
        assertTrue(reply, reply != null && reply.contains("<Status>true</Status>"));
    }

    /** A departure time marked as UTC counts from UTC on a device in another time zone. */
    @Test
    public void utcDepartureTimeCountsFromUtcInAnotherZone() {
        TimeZone device = TimeZone.getDefault();
        // The default zone is swapped to Europe/Paris and restored in finally, so later tests keep
        // the device's zone even when the check fails.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        try {
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.000Z'");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            // 630 s ahead, written in UTC, must read 10 mins: 10.5 minutes rounded down, not
            // shifted by the zone's offset.
            assertEquals("10 mins", OldMyApp.convertHoursMinutesdept(utc.format(new Date(System.currentTimeMillis() + 630000)), " mins"));
        } finally {
            TimeZone.setDefault(device);
        }
    }

    /** A pdf, mail or phone link that no app on the device opens leaves the page as it is. */
    @Test
    public void linksThatNoAppOpensLeaveThePage() throws Exception {
        WebViewHolderActivity page = open(WebViewHolderActivity.class, tile(menu(), R.id.menu_list, 3));
        WebView web = page.findViewById(R.id.webView1);
        // checkActivities(true) makes startActivity throw when no activity resolves the intent, as
        // on a device with no handler.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (String link : new String[]{"https://www.transit.example/leaflets/x1.pdf", "mailto:help@transit.example", "tel:08001234567"}) {
            // Each link is still reported as handled.
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        }
        // The page stays open after the failed hand-offs.
        assertFalse(page.isFinishing());
    }
}
