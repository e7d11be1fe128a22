/*
 * Drives the app's home screens under Robolectric, starting from the sign-in screen and working
 * against StandInServer. The tests check the dashboard tiles and banner, the bus stop finder's map
 * and info windows, a stop's timetable and its actions, and the favourite lists of journeys, stops
 * and timetables. Each test gets its HomeActivity from home(), which goes through AuthActivity as
 * a guest or signed-in user and builds the activity from the intent that screen starts. Screens
 * are reached by tapping views and then running the main looper with idle(), and results that
 * arrive later are awaited with StandInServer.waitFor. Server state is read and changed directly
 * through get, post and request, which add the stored auth token, so they are meaningful only
 * after home(true).
 */
package norsanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory;
import com.pelvodex.activity.R;
import com.pelvodex.activity.StandInServer;
import java.lang.reflect.Type;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import norsanex.domain.authentication.AuthActivity;
import norsanex.domain.busstops.BusStopTimetableFragment;
import norsanex.domain.busstops.BusStopsFragment;
import norsanex.domain.busstops.model.BusStopTimetableAdapter;
import norsanex.domain.busstops.model.StopTimetableTrip;
import norsanex.domain.favourites.FavouritesEditAlertsFragment;
import norsanex.domain.home.DashboardFragment;
import norsanex.domain.home.HomeActivity;
import norsanex.domain.home.TimetablesWebViewFragment;
import norsanex.domain.journeyplanner.AddressSearchAdapter;
import norsanex.domain.journeyplanner.JourneyPlannerFragment;
import norsanex.domain.journeyplanner.JourneyResultsFragment;
import norsanex.domain.journeyplanner.StreetViewFragment;
import norsanex.util.MyApp;
import norsanex.util.db.RepositoryFactory;
import norsanex.util.web.Api;
import norsanex.util.web.ApiHandler;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** Dashboard, web pages, bus stops and favourites of the Kotlin part, from AuthActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BusStopsAndFavouritesTest {
    /**
     * FAV is the favourites path prefix: a kind ("journey-planner", "bus-stop-finder" or
     * "timetable") is appended to it, and for deletion also "/" and the record id. CENTRAL and
     * QUEEN_ST are stop uids, matched against the tags the finder puts on its markers.
     */
    private static final String FAV = "user/current/favourites/", CENTRAL = "UKWales:5710AWA10001", QUEEN_ST = "UKWales:5710AWA10207";
    /**
     * The address returned by freshInstall. Every expected page URL is built by appending a path
     * such as "timetables/?app=1" to it, so the checks follow whatever value it has.
     */
    private String server;
    /**
     * The Robolectric application. It is used to grant location permissions, to build the in-app
     * browser intent and to look up the repository whose API is swapped out.
     */
    private Application app;

    @Before
    @After // the app keeps these per process: each test starts as a fresh install and leaves one behind
    public void freshInstall() throws Exception {
        // Reassigned on every run, so tests must read server only through this field after setup
        // and never keep an older copy.
        server = StandInServer.freshInstall();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Runs as a guest. It checks the banner text and where a tap on it leads, then taps each tile
     * and checks either the fragment type or the URL its WebView was last asked to load. After the
     * language toggle, the same checks run on the recreated screen with Welsh paths; the flights
     * address stays the same in both languages.
     */
    @Test
    public void dashboardTilesOpenTheirPagesAndTheBannerItsAddress() throws Exception {
        ActivityController<HomeActivity> controller = home(false);
        HomeActivity home = controller.get();
        // The banner is filled from a server reply after setup, so its title is polled rather than
        // read at once.
        StandInServer.waitFor(() -> "Engineering works".equals(text(home.findViewById(R.id.dashboardBanner), R.id.bannerTitle)));
        assertEquals("X1 stops at Cowbridge may move on Sundays.", text(home.findViewById(R.id.dashboardBanner), R.id.bannerMessage));
        home.findViewById(R.id.bannerRoot).performClick();
        // getNextStartedActivity removes the intent it returns, so the later check in Welsh sees
        // only the intent started by the second banner tap.
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(server + "disruptions/?app=1", browser.getDataString());

        assertTrue(tile(home, R.id.dashboardBtnJourneyPlanner) instanceof JourneyPlannerFragment);
        // tile() returns to the dashboard before each tap, so these tiles can be checked in any
        // order. loaded() reads only the URL handed to the shadow WebView, and no page content is
        // fetched.
        assertEquals(server + "timetables/?app=1", loaded(tile(home, R.id.dashboardBtnTimetables), R.id.timetablesInAppBrowserWebView));
        assertTrue(tile(home, R.id.dashboardBtnBusStopFinder) instanceof BusStopsFragment);
        assertEquals(server + "disruptions/?app=1", loaded(tile(home, R.id.dashboardBtnDisruptions), R.id.inAppBrowserWebView));
        assertEquals(server + "cardiff-airport-flights/?app=1", loaded(tile(home, R.id.dashboardBtnFlights), R.id.inAppBrowserWebView));

        // Cymraeg: the toggle recreates the screen; banner and pages follow the language
        home.findViewById(R.id.companyToolbarToggleLanguageTextView).performClick();
        // The toggle's recreation is posted to the main looper, so it runs only once the looper is
        // idled; the screen is then taken from the controller again instead of reusing the old
        // home reference.
        idle();
        HomeActivity cy = controller.get();
        StandInServer.waitFor(() -> "Gwaith peirianyddol".equals(text(cy.findViewById(R.id.dashboardBanner), R.id.bannerTitle)));
        cy.findViewById(R.id.bannerRoot).performClick();
        assertEquals(server + "problemau/?app=1", shadowOf(cy).getNextStartedActivity().getDataString());
        assertEquals(server + "amserlenni/?app=1", loaded(tile(cy, R.id.dashboardBtnTimetables), R.id.timetablesInAppBrowserWebView));
        assertEquals(server + "problemau/?app=1", loaded(tile(cy, R.id.dashboardBtnDisruptions), R.id.inAppBrowserWebView));
        assertEquals(server + "cardiff-airport-flights/?app=1", loaded(tile(cy, R.id.dashboardBtnFlights), R.id.inAppBrowserWebView));
    }

    @Test
    public void busStopFinderListsNearestStopsSearchesAndOpensATimetable() throws Exception {
        HomeActivity home = home(false).get();
        BusStopsFragment finder = (BusStopsFragment) tile(home, R.id.dashboardBtnBusStopFinder);
        // nearMe grants location, places the phone at this point, taps "near me" and waits until
        // tagged stop markers appear with the first marker at this exact latitude.
        GoogleMap map = nearMe(finder, 51.4800, -3.1750);
        // tags() skips markers without a tag, so the phone's own marker is left out. The expected
        // order is the order in which the markers were added to the map.
        assertEquals(List.of(QUEEN_ST, CENTRAL, "UKWales:5720AWA40112", "UKWales:5390NPA20314"), tags(map));
        // This covers every marker on the map, the untagged one for the phone's place included.
        for (Marker m : map.getMarkers()) assertEquals(70, m.getIcon().bitmap.getWidth());   // drawn from the bearing's marker image

        // After a marker tap, the map's info window view holds that stop's name, description,
        // distance and walking time.
        map.clickMarker(stop(map, QUEEN_ST));
        View window = map.getInfoWindow();
        assertEquals("Queen Street Station", text(window, R.id.busStopInfoWindowTitle));
        assertEquals(" Station Terrace", text(window, R.id.busStopInfoWindowDescription));
        assertEquals("0.394 km", text(window, R.id.busStopInfoWindowDistance));
        assertEquals("6 mins", text(window, R.id.busStopInfoWindowDuration));

        // address search: the localities matching the text; the one picked becomes the centre
        TextView search = finder.requireView().findViewById(R.id.busStopsSearchAutocomplete);
        // Setting the text starts the locality search. The adapter is attached only when results
        // come back, so the test waits for the adapter's type instead of reading it straight away.
        search.setText("Swan");
        StandInServer.waitFor(() -> ((AutoCompleteTextView) search).getAdapter() instanceof AddressSearchAdapter);
        AddressSearchAdapter places = (AddressSearchAdapter) ((AutoCompleteTextView) search).getAdapter();
        assertEquals("Swansea", places.getItem(0).getActualName());
        // The row view is built by the adapter with a throwaway parent. Clicking it fires the
        // row's own listener, which picks that locality.
        places.getView(0, null, new FrameLayout(home)).performClick();
        // Requiring exactly four tagged markers and a new first tag shows that the stops around
        // the picked place replaced the earlier ones rather than being added to them.
        StandInServer.waitFor(() -> tags(map).size() == 4 && tags(map).get(0).equals("UKWales:5810AWA10001"));
        // Index 0 is the untagged centre marker, not a stop; it moves to the picked locality's
        // coordinates.
        assertEquals(new LatLng(51.619, -3.943), map.getMarkers().get(0).getPosition());   // the picked place
        // The camera is checked only to within 0.05 degrees of latitude, so any framing that stays
        // near the locality passes.
        assertTrue(Math.abs(map.getCameraPosition().target.latitude - 51.6) < 0.05);

        // Tapping the info window opens that stop's timetable in the home container; the toolbar
        // title shows the stop's name.
        map.clickInfoWindow(stop(map, "UKWales:5810AWA10001"));
        idle();
        assertEquals("Swansea Bus Station", text(((BusStopTimetableFragment) top(home)).requireView(), R.id.toolbarBusStopsTimetableTitle));
    }

    /**
     * tapNearMe is used here because nearMe waits for tagged markers, which never come at this
     * point. Without stops, only the phone's own marker stays and a toast is shown.
     */
    @Test
    public void busStopFinderSaysNoBusStopsFoundWhereNoStopIsNear() throws Exception {
        HomeActivity home = home(false).get();
        GoogleMap map = tapNearMe((BusStopsFragment) tile(home, R.id.dashboardBtnBusStopFinder), 52.415, -4.083);
        StandInServer.waitFor(() -> "No bus stops found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, map.getMarkers().size());   // the phone's own place only
        assertTrue(tags(map).isEmpty());
    }

    @Test
    public void stopTimetableShowsDeparturesRefreshesAndOffersItsActions() throws Exception {
        // Signed in, because the favourite star at the end of this test saves to the user's
        // account.
        HomeActivity home = home(true).get();
        GoogleMap map = nearMe((BusStopsFragment) tile(home, R.id.dashboardBtnBusStopFinder), 51.4800, -3.1750);
        // The clock is read before the timetable opens. The label may show that minute or a later
        // one, so both values are accepted below.
        String opened = hhmm();
        map.clickInfoWindow(stop(map, CENTRAL));
        idle();
        BusStopTimetableFragment timetable = (BusStopTimetableFragment) top(home);
        View screen = timetable.requireView();
        StandInServer.waitFor(() -> rows(screen).size() > 0);
        // For example, if the test opens the stop at 09:59 and the load ends at 10:00, the label
        // reads "Last updated: 10:00", which matches the second entry.
        assertTrue(List.of("Last updated: " + opened, "Last updated: " + hhmm()).contains(text(screen, R.id.busStopsTimetableLastUpdatedTextView)));
        // Asks the server directly for the same stop's real-time trips, with the same trip count,
        // so the first three rows can be compared with what the server sends.
        JSONArray trips = post("silverrail/journey-planner-service/stop-time-table-real-time", "stop_uid=" + CENTRAL + "&max_trip_count=35")
                .getJSONObject("response").getJSONObject("data").getJSONArray("Trips");
        List<View> rows = rows(screen);
        for (int i = 0; i < 3; i++) {
            JSONObject trip = trips.getJSONObject(i);
            assertEquals(trip.getJSONObject("Summary").getString("RouteCode"), text(rows.get(i), R.id.rowBusStopTimetableRouteCodeTextView));
            assertEquals(trip.getJSONObject("Summary").getString("Headsign"), text(rows.get(i), R.id.rowBusStopTimetableRouteNameTextView));
            // substring(11) drops the "yyyy-MM-ddT" prefix, so a time of the form
            // "yyyy-MM-ddTHH:mm" keeps just its "HH:mm".
            assertEquals(trip.getString("DepartTime").substring(11), text(rows.get(i), R.id.rowBusStopDepartureTimeTextView));
        }

        // pull to refresh: loads again
        RecyclerView list = screen.findViewById(R.id.loadingRecyclerView);
        // Keeps the current adapter. A refresh installs a new one, so a change of identity shows
        // that the list really loaded again.
        RecyclerView.Adapter<?> before = list.getAdapter();
        pull(screen);
        // This runs before any idle, while the reload is still pending; at that point the no-data
        // container is already shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.profileNoDataContainer).getVisibility());
        StandInServer.waitFor(() -> list.getAdapter() != before && rows(screen).size() > 0);

        screen.findViewById(R.id.busStopsTimetableStreetViewTextView).performClick();
        idle();
        StreetViewFragment street = (StreetViewFragment) top(home);
        // The panorama is read from a private field of the street view fragment inside
        // journeyMapStreetView. Its position is the stop's position, not where the phone stands.
        StreetViewPanorama panorama = ReflectionHelpers.getField(
                street.getChildFragmentManager().findFragmentById(R.id.journeyMapStreetView), "panorama");
        assertEquals(new LatLng(51.4762, -3.1793), panorama.getPosition());
        // Back returns to the timetable, and screen still refers to that fragment's view, so its
        // buttons can be tapped again.
        back(home);

        screen.findViewById(R.id.busStopsTimetablePlanJourney).performClick();
        idle();
        JourneyPlannerFragment planner = (JourneyPlannerFragment) top(home);
        // The planner opens with the stop's name already set as the From place.
        assertEquals("Cardiff Central Bus Station", text(planner.requireView(), R.id.plannerFromLocationTextView));
        back(home);

        View favourite = screen.findViewById(R.id.toolbarBusStopsTimetableFavourite);
        favourite.performClick();
        // The star is disabled once the save has succeeded. Favourites are not cleared in this
        // test, so the newest record, the last in the list, is the one checked.
        StandInServer.waitFor(() -> !favourite.isEnabled());
        JSONArray saved = get(FAV + "bus-stop-finder");
        JSONObject last = saved.getJSONObject(saved.length() - 1);
        assertEquals(CENTRAL, last.getString("data"));
        assertEquals("Cardiff Central Bus Station", last.getString("reference"));
    }

    /**
     * The three favourites are created directly on the server after it has been cleared, so each
     * list should show exactly the records posted here.
     */
    @Test
    public void favouritesListsViewAndRefreshFromTheServer() throws Exception {
        HomeActivity home = home(true).get();
        clearFavourites();
        // Form values contain spaces; request() turns them into '+' before sending.
        post(FAV + "journey-planner", "from=Cardiff&from_lat=51.479&from_lng=-3.178&to=Swansea&to_lat=51.619&to_lng=-3.943"
                + "&date_time=2026-01-05 09:00:00&time_mode=LeaveAfter");
        post(FAV + "bus-stop-finder", "reference=Castleton&data=UKWales:5390NPA20314");
        post(FAV + "timetable", "description=Cardiff Central Bus Station - Swansea Bus Station&service=X13"
                + "&route_code=X1&direction=0&timetable_key=DRC-X1-0623");
        Fragment favourites = tile(home, R.id.dashboardBtnFavourites);

        View journeys = open(home, favourites, R.id.favouritesBtnJourneys);
        StandInServer.waitFor(() -> rows(journeys).size() == 1);
        assertEquals("Cardiff - Swansea", text(rows(journeys).get(0), R.id.rowFavouriteItemTitle));
        post(FAV + "journey-planner", "from=Newport&from_lat=51.588&from_lng=-2.995&to=Cardiff&to_lat=51.479&to_lng=-3.178"
                + "&date_time=2026-01-05 09:00:00&time_mode=LeaveAfter");
        // This journey was posted after the list had loaded, so it appears only after a pull to
        // refresh, as the second row.
        pull(journeys);
        StandInServer.waitFor(() -> rows(journeys).size() == 2);
        assertEquals("Newport - Cardiff", text(rows(journeys).get(1), R.id.rowFavouriteItemTitle));
        // The time is taken before the tap. The results' date label may show this minute or the
        // next, as with the timetable's last-updated label.
        String asked = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.UK).format(new Date());
        rows(journeys).get(0).findViewById(R.id.rowFavouriteItemView).performClick();
        // planned again, leaving now: the day's journeys, or late in the evening the no-journeys text
        StandInServer.waitFor(() -> top(home) instanceof JourneyResultsFragment && (rows(top(home).requireView()).size() > 0
                || top(home).requireView().findViewById(R.id.journeyNoResultsTextView).getVisibility() == View.VISIBLE));
        View results = top(home).requireView();
        assertEquals("Cardiff", text(results, R.id.journeyResultsFromValue));
        assertEquals("Swansea", text(results, R.id.journeyResultsToValue));
        assertTrue(List.of("Departing " + asked, "Departing " + new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.UK).format(new Date()))
                .contains(text(results, R.id.journeyResultsJourneyDate)));
        // The two backs leave the results and then the journeys list, which brings back the
        // favourites screen whose view open() taps next.
        back(home);
        back(home);

        View stops = open(home, favourites, R.id.favouritesBtnBusStops);
        StandInServer.waitFor(() -> rows(stops).size() == 1);
        assertEquals("Castleton", text(rows(stops).get(0), R.id.rowFavouriteItemTitle));
        rows(stops).get(0).findViewById(R.id.rowFavouriteItemView).performClick();
        idle();
        View stop = top(home).requireView();
        assertEquals("Castleton", text(stop, R.id.toolbarBusStopsTimetableTitle));
        // Opened from a favourite, the stop already counts as saved, so its star is disabled.
        assertFalse(stop.findViewById(R.id.toolbarBusStopsTimetableFavourite).isEnabled());
        StandInServer.waitFor(() -> rows(stop).size() > 0);
        back(home);
        back(home);

        View timetables = open(home, favourites, R.id.favouritesBtnTimetables);
        StandInServer.waitFor(() -> rows(timetables).size() == 1);
        assertEquals("Cardiff Central Bus Station - Swansea Bus Station", text(rows(timetables).get(0), R.id.rowFavouriteItemTitle));
        rows(timetables).get(0).findViewById(R.id.rowFavouriteItemView).performClick();
        idle();
        // The saved timetable opens the timetables page with routeNum taken from route_code,
        // timetable_key unchanged and direction_id taken from direction.
        assertEquals(server + "timetables/?app=1&routeNum=X1&timetable_key=DRC-X1-0623&direction_id=0",
                loaded(top(home), R.id.timetablesInAppBrowserWebView));
    }

    @Test
    public void timetablesPageSavesTheRouteAsAFavourite() throws Exception {
        HomeActivity home = home(true).get();
        clearFavourites();
        TimetablesWebViewFragment page = (TimetablesWebViewFragment) tile(home, R.id.dashboardBtnTimetables);
        WebView web = page.requireView().findViewById(R.id.timetablesInAppBrowserWebView);
        View favourite = page.requireView().findViewById(R.id.timetablesToolbarBtnFavourite);
        // The list page the fragment loaded. Reporting it as finished leaves the star hidden,
        // because no route is shown.
        String list = shadowOf(web).getLastLoadedUrl();
        finished(web, list);
        assertEquals(View.GONE, favourite.getVisibility());
        // the user follows the page's first route link
        String route = Jsoup.connect(list).get().select("ul.timetable-routes a").first().absUrl("href");
        finished(web, route);
        // Once a route page has finished loading, the star appears. The saved fields below are the
        // ones for that first route.
        assertEquals(View.VISIBLE, favourite.getVisibility());
        favourite.performClick();
        StandInServer.waitFor(() -> !favourite.isEnabled());
        JSONObject saved = get(FAV + "timetable").getJSONObject(0);
        assertEquals("Newport Bus Station - Cardiff Central Bus Station", saved.getString("description"));
        assertEquals("X30", saved.getString("route_code"));
        assertEquals("GLB-X30-0623", saved.getString("timetable_key"));
        assertEquals("0", saved.getString("direction"));
    }

    @Test
    public void webPagesStepBackOnTheBackKeyAndSurviveLateLoadsAndPagesWithoutSummary() throws Exception {
        HomeActivity home = home(true).get();
        clearFavourites();
        // the phone's back key: the page's key listener first (Robolectric's WebView does not call it), then the screen
        java.util.function.BiConsumer<android.app.Activity, WebView> backKey = (activity, web) -> {
            // mListenerInfo is View's private holder of listeners, and mOnKeyListener is the
            // listener set through setOnKeyListener. It is read this way because Robolectric never
            // calls it.
            View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
            for (int action : new int[]{android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.ACTION_UP}) {
                android.view.KeyEvent key = new android.view.KeyEvent(action, android.view.KeyEvent.KEYCODE_BACK);
                // If the page's listener does not take a key event, that event is sent on to the
                // activity, as on a device. Both the down and the up event are sent.
                if (!keys.onKey(web, key.getKeyCode(), key)) key.dispatch(activity, web.getKeyDispatcherState(), activity);
            }
            idle();
        };
        TimetablesWebViewFragment page = (TimetablesWebViewFragment) tile(home, R.id.dashboardBtnTimetables);
        WebView web = page.requireView().findViewById(R.id.timetablesInAppBrowserWebView);
        View favourite = page.requireView().findViewById(R.id.timetablesToolbarBtnFavourite);
        // route adds route parameters to the list URL, which already has a query. With two history
        // entries pushed, the WebView can step back.
        String list = shadowOf(web).getLastLoadedUrl(), route = list + "&routeNum=X1&timetable_key=DRC-X1-0623&direction_id=0";
        shadowOf(web).pushEntryToHistory(list);
        shadowOf(web).pushEntryToHistory(route);
        finished(web, route);
        backKey.accept(home, web);
        // One goBack over both key events means only one of down and up acts, and the page steps
        // back instead of closing the fragment.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(top(home) == page);

        // a route the site no longer has: the error is shown and the progress dialog goes
        finished(web, server + "timetables/?app=1&routeNum=Z9&timetable_key=Z9&direction_id=0");
        favourite.performClick();
        StandInServer.waitFor(() -> "Something went wrong. Please try again".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // a route page without its summary list is saved without a description
        finished(web, server + "disruptions/?app=1&routeNum=X1&timetable_key=DRC-X1-0623&direction_id=0");
        favourite.performClick();
        StandInServer.waitFor(() -> !favourite.isEnabled());
        // Index 0 is read because the timetable favourites were cleared at the start of this test.
        assertEquals("", get(FAV + "timetable").getJSONObject(0).getString("description"));
        // the page is left while it loads; the load then finishes
        back(home);
        // Back has left the timetables page, and a load finishing after that is sent to its
        // WebView; the test passes only if this does not crash.
        finished(web, route);

        Fragment disruptions = tile(home, R.id.dashboardBtnDisruptions);
        WebView page2 = disruptions.requireView().findViewById(R.id.inAppBrowserWebView);
        shadowOf(page2).pushEntryToHistory(server + "disruptions/?app=1");
        shadowOf(page2).pushEntryToHistory(server + "problemau/?app=1");
        finished(page2, server + "problemau/?app=1");
        backKey.accept(home, page2);
        assertEquals(1, shadowOf(page2).getGoBackInvocations());
        assertTrue(top(home) == disruptions);
        back(home);
        // The same late load for the disruptions page, after it has been left.
        finished(page2, server + "disruptions/?app=1");

        // The standalone browser screen gets its URL through "extra_url". Stepping back in its
        // history must leave the activity open.
        Intent intent = new Intent(app, norsanex.domain.home.InAppBrowserActivity.class).putExtra("extra_url", server + "disruptions/?app=1");
        android.app.Activity browser = Robolectric.buildActivity(norsanex.domain.home.InAppBrowserActivity.class, intent).setup().get();
        WebView page3 = browser.findViewById(R.id.inAppBrowserWebView);
        shadowOf(page3).pushEntryToHistory(server + "disruptions/?app=1");
        shadowOf(page3).pushEntryToHistory(server + "problemau/?app=1");
        finished(page3, server + "problemau/?app=1");
        backKey.accept(browser, page3);
        assertEquals(1, shadowOf(page3).getGoBackInvocations());
        assertFalse(browser.isFinishing());
    }

    @Test
    public void guestsAreAskedToSignInForEveryFavourite() throws Exception {
        HomeActivity home = home(false).get();
        home.findViewById(R.id.dashboardBtnFavourites).performClick();
        signInAlert(DialogInterface.BUTTON_NEGATIVE);

        TimetablesWebViewFragment page = (TimetablesWebViewFragment) tile(home, R.id.dashboardBtnTimetables);
        finished(page.requireView().findViewById(R.id.timetablesInAppBrowserWebView), server + "timetables/?app=1&routeNum=X1&timetable_key=DRC-X1-0623&direction_id=0");
        page.requireView().findViewById(R.id.timetablesToolbarBtnFavourite).performClick();
        signInAlert(DialogInterface.BUTTON_NEGATIVE);
        back(home);

        GoogleMap map = nearMe((BusStopsFragment) tile(home, R.id.dashboardBtnBusStopFinder), 51.4800, -3.1750);
        map.clickInfoWindow(stop(map, QUEEN_ST));
        idle();
        top(home).requireView().findViewById(R.id.toolbarBusStopsTimetableFavourite).performClick();
        // Tapping the star alone does not leave home; only the alert's OK button does.
        assertFalse(home.isFinishing());
        signInAlert(DialogInterface.BUTTON_POSITIVE);   // OK: to the sign-in screen
        assertTrue(home.isFinishing());
        assertEquals(AuthActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void departureTimesShowAsHoursAndMinutes() throws Exception {
        // as the adapter binds the server's trips: "yyyy-MM-ddTHH:mm" (seconds ignored) shows as HH:mm; anything else as sent
        Type type = new TypeToken<List<StopTimetableTrip>>() {}.getType();
        // Gson needs the TypeToken to build a List of StopTimetableTrip rather than a list of
        // maps.
        List<StopTimetableTrip> trips = new Gson().fromJson("["
                + "{\"DepartTime\":\"2026-03-02T07:05\",\"Summary\":{\"RouteCode\":\"X1\",\"Headsign\":\"Swansea\"}},"
                + "{\"DepartTime\":\"2026-03-02T23:59:30\",\"Summary\":{\"RouteCode\":\"4\",\"Headsign\":\"Mumbles\"}},"
                + "{\"DepartTime\":\"Due\",\"Summary\":{\"RouteCode\":\"X30\",\"Headsign\":\"Cardiff\"}}]", type);
        HomeActivity home = home(false).get();
        BusStopTimetableAdapter adapter = new BusStopTimetableAdapter(home, trips);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A new holder is made for each item, with a throwaway parent and view type 0, and
            // bound without any RecyclerView.
            BusStopTimetableAdapter.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(home), 0);
            adapter.onBindViewHolder(row, i);
            shown.add(text(row.itemView, R.id.rowBusStopTimetableRouteCodeTextView) + " " + text(row.itemView, R.id.rowBusStopTimetableRouteNameTextView)
                    + " " + text(row.itemView, R.id.rowBusStopDepartureTimeTextView));
        }
        // "23:59:30" shows as "23:59", so the seconds are dropped rather than rounded; "Due" is
        // shown exactly as sent.
        assertEquals(List.of("X1 Swansea 07:05", "4 Mumbles 23:59", "X30 Cardiff Due"), shown);
    }

    @Test
    public void infoWindowShowsDistanceInKmAndWalkInMinutesOnlyWhenNotZero() throws Exception {
        HomeActivity home = home(false).get();
        BusStopsFragment finder = (BusStopsFragment) tile(home, R.id.dashboardBtnBusStopFinder);
        // At this point the stop 5810AWA20210 gets no details row at all, while the other stop
        // shows both its distance and its walk.
        GoogleMap map = nearMe(finder, 51.6212, -3.9669);   // standing at Uplands Crescent
        map.clickMarker(stop(map, "UKWales:5810AWA20210"));
        assertEquals(View.GONE, map.getInfoWindow().findViewById(R.id.busStopInfoWindowDetailsContainer).getVisibility());
        map.clickMarker(stop(map, "UKWales:5810AWA20355"));
        assertEquals("1.587 km", text(map.getInfoWindow(), R.id.busStopInfoWindowDistance));
        assertEquals("22 mins", text(map.getInfoWindow(), R.id.busStopInfoWindowDuration));

        // Moving north by 0.00009 degrees at about 111.2 km per degree gives roughly 0.010 km.
        // nearMe waits until the first marker has this new latitude, so markers from the previous
        // fix are not accepted.
        map = nearMe(finder, 51.62129, -3.9669);            // 10 m away: no whole minute of walking
        map.clickMarker(stop(map, "UKWales:5810AWA20210"));
        View window = map.getInfoWindow();
        assertEquals("0.01 km", text(window, R.id.busStopInfoWindowDistance));
        assertEquals(View.VISIBLE, window.findViewById(R.id.busStopInfoWindowDot).getVisibility());
        // The dot stays visible while the walking time is hidden, because the walk comes to no
        // whole minute.
        assertEquals(View.GONE, window.findViewById(R.id.busStopInfoWindowDuration).getVisibility());
    }

    @Test
    public void favouriteListsKeepInStepAfterEditAndDelete() throws Exception {
        HomeActivity home = home(true).get();
        clearFavourites();
        post(FAV + "bus-stop-finder", "reference=Castleton&data=UKWales:5390NPA20314");
        post(FAV + "bus-stop-finder", "reference=Sketty Cross&data=UKWales:5810AWA20355");
        post(FAV + "timetable", "description=Newport - Cardiff&service=X13&route_code=X30&direction=0&timetable_key=GLB-X30-0623");
        Fragment favourites = tile(home, R.id.dashboardBtnFavourites);

        View stops = open(home, favourites, R.id.favouritesBtnBusStops);
        // The rows follow the order the favourites were posted in: Castleton first, then Sketty
        // Cross.
        StandInServer.waitFor(() -> rows(stops).size() == 2);
        // edit alerts: saved with PATCH, and the list shows the new state next time without reloading
        rows(stops).get(1).findViewById(R.id.rowFavouriteItemEditAlerts).performClick();
        idle();
        View edit = top(home).requireView();
        assertEquals("Sketty Cross", text(edit, R.id.favouritesEditAlertsTitle));
        ((CheckBox) edit.findViewById(R.id.favouritesEditAlertsSmsCheckBox)).setChecked(true);
        edit.findViewById(R.id.favouritesEditAlertsBtnSubmit).performClick();
        // The edit screen closes once the save has succeeded. The server record at index 1 is
        // Sketty Cross, the second one posted.
        StandInServer.waitFor(() -> !(top(home) instanceof FavouritesEditAlertsFragment));
        JSONObject sketty = get(FAV + "bus-stop-finder").getJSONObject(1);
        assertTrue(sketty.getBoolean("notify_by_sms"));
        assertFalse(sketty.getBoolean("notify_by_email"));
        // The same row is reopened without a reload; the checkbox shows the saved state, so the
        // row's data was updated in place.
        rows(stops).get(1).findViewById(R.id.rowFavouriteItemEditAlerts).performClick();
        idle();
        assertTrue(((CheckBox) top(home).requireView().findViewById(R.id.favouritesEditAlertsSmsCheckBox)).isChecked());
        back(home);

        // delete: gone from the server and the list; the row left still acts on its own favourite
        rows(stops).get(0).findViewById(R.id.rowFavouriteItemDelete).performClick();
        StandInServer.waitFor(() -> rows(stops).size() == 1);
        assertEquals("Sketty Cross", text(rows(stops).get(0), R.id.rowFavouriteItemTitle));
        JSONArray left = get(FAV + "bus-stop-finder");
        assertEquals(1, left.length());
        assertEquals("Sketty Cross", left.getJSONObject(0).getString("reference"));
        // After the delete, the remaining row sits at index 0 and must still open Sketty Cross,
        // not the removed Castleton.
        rows(stops).get(0).findViewById(R.id.rowFavouriteItemEditAlerts).performClick();
        idle();
        assertEquals("Sketty Cross", text(top(home).requireView(), R.id.favouritesEditAlertsTitle));
        back(home);
        back(home);

        View timetables = open(home, favourites, R.id.favouritesBtnTimetables);
        StandInServer.waitFor(() -> rows(timetables).size() == 1);
        rows(timetables).get(0).findViewById(R.id.rowFavouriteItemDelete).performClick();
        StandInServer.waitFor(() -> rows(timetables).isEmpty());
        // The server list is empty after the delete, not merely the list on screen.
        assertEquals(0, get(FAV + "timetable").length());
    }

    // ---------------------------------------------------------------- helpers

    /** From the launcher: as a guest, or signed in as the demo user through the sign-in screen. */
    private ActivityController<HomeActivity> home(boolean signedIn) throws Exception {
        // AuthActivity starts as it would from the launcher; the looper is idled so its welcome
        // screen is in place before any tap.
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        idle();
        if (signedIn) {
            // Opens the sign-in form, fills in the demo account's credentials and submits them.
            auth.findViewById(R.id.welcomeSignInTextView).performClick();
            idle();
            ((TextView) auth.findViewById(R.id.signInEmailEditText)).setText("demo@example.com");
            ((TextView) auth.findViewById(R.id.signInPasswordEditText)).setText("Demo1234");
            auth.findViewById(R.id.signInBtn).performClick();
        } else {
            auth.findViewById(R.id.welcomeGuestTextView).performClick();
        }
        // The sign-in or guest choice finishes asynchronously. peekNextStartedActivity leaves the
        // intent in place so that getNextStartedActivity can take it below.
        StandInServer.waitFor(() -> shadowOf(auth).peekNextStartedActivity() != null);
        // HomeActivity is built from the very intent AuthActivity started, so any extras set there
        // reach it.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, shadowOf(auth).getNextStartedActivity()).setup();
        idle();
        return home;
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, such as fragment transactions and posted work,
        // which is why it follows each click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment top(HomeActivity home) {
        // The fragment currently in homeContainer, i.e. the screen on top.
        return home.getSupportFragmentManager().findFragmentById(R.id.homeContainer);
    }

    private static void back(HomeActivity home) {
        // The looper is idled after the back press so that the fragment pop has finished before
        // top() is read.
        home.onBackPressed();
        idle();
    }

    /** Taps a dashboard tile (back to the dashboard first) and returns the screen it opens. */
    private static Fragment tile(HomeActivity home, int id) {
        while (!(top(home) instanceof DashboardFragment)) back(home);
        top(home).requireView().findViewById(id).performClick();
        idle();
        // Returns whatever is on top after the tap. Callers cast it to the fragment type they
        // expect, so a wrong screen fails with a ClassCastException.
        return top(home);
    }

    private static View open(HomeActivity home, Fragment from, int id) {
        // from must still have its view, so it has to be a screen that back has returned to, not
        // one that has been removed.
        from.requireView().findViewById(id).performClick();
        idle();
        return top(home).requireView();
    }

    private static String loaded(Fragment page, int webView) {
        return shadowOf((WebView) page.requireView().findViewById(webView)).getLastLoadedUrl();
    }

    /** The page has loaded: what the app's WebViewClient hears from the WebView. */
    private static void finished(WebView web, String url) {
        // Calls the app's WebViewClient directly. No page is actually loaded, so the url passed in
        // need not be the one the WebView was asked for.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        idle();
    }

    private static String hhmm() {
        // Same 24-hour HH:mm pattern that the time labels are compared against.
        return new SimpleDateFormat("HH:mm", Locale.UK).format(new Date());
    }

    private static String text(View root, int id) {
        // The view must exist and be a TextView; otherwise the cast or the call fails and so does
        // the test.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The rows a list shows, laid out as on a phone's screen. */
    private static List<View> rows(View screen) {
        RecyclerView list = screen.findViewById(R.id.loadingRecyclerView);
        List<View> rows = new ArrayList<>();
        // A hidden list or one without an adapter gives an empty result, so waits on size() > 0
        // also cover the loading state.
        if (list.getVisibility() != View.VISIBLE || list.getAdapter() == null) return rows;
        // A RecyclerView has no child views until it is measured and laid out. Only the rows that
        // fit within 1080 × 4000 px are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    /** A pull-to-refresh gesture on the screen's list. */
    private static void pull(View screen) {
        // mListener is the private field filled by setOnRefreshListener. Calling onRefresh on it
        // runs the app's refresh without any swipe or animation.
        SwipeRefreshLayout layout = screen.findViewById(R.id.loadingRefreshLayout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
    }

    /** As tapNearMe; returns the finder's map once its stops are on it. */
    private GoogleMap nearMe(BusStopsFragment finder, double lat, double lon) throws Exception {
        GoogleMap map = tapNearMe(finder, lat, lon);
        // The latitude is compared with ==, so the first marker must hold exactly the value that
        // was passed in.
        StandInServer.waitFor(() -> !tags(map).isEmpty() && map.getMarkers().get(0).getPosition().latitude == lat);
        return map;
    }

    /** The phone stands at lat, lon with location allowed; "near me" is tapped. Returns the finder's map at once. */
    private GoogleMap tapNearMe(BusStopsFragment finder, double lat, double lon) {
        // Permissions are granted on the application's shadow before the tap that asks for the
        // location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        here.setAccuracy(10);
        here.setTime(System.currentTimeMillis());
        // The fix is given to the activity's LocationManager shadow, from which the finder reads
        // the phone's location.
        shadowOf((LocationManager) finder.requireActivity().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // The map is read from the private "map" field of the fragment in busStopsMap, before the
        // tap adds any markers to it.
        GoogleMap map = ReflectionHelpers.getField(finder.getChildFragmentManager().findFragmentById(R.id.busStopsMap), "map");
        finder.requireView().findViewById(R.id.toolbarBusStopsNearMe).performClick();
        return map;
    }

    private static List<Object> tags(GoogleMap map) {
        List<Object> tags = new ArrayList<>();
        // Untagged markers, such as the centre or the phone's own place, are skipped.
        for (Marker m : map.getMarkers()) if (m.getTag() != null) tags.add(m.getTag());
        return tags;
    }

    private static Marker stop(GoogleMap map, String uid) {
        for (Marker m : map.getMarkers()) if (uid.equals(m.getTag())) return m;
        // Fails the test with the uid when no marker carries that tag.
        throw new AssertionError("no marker for " + uid);
    }

    private static void signInAlert(int button) {
        idle();
        // The latest dialog must be the sign-in alert; the message check confirms that it is not
        // some other dialog.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("Please sign in or create an account to use this.", text(alert.getWindow().getDecorView(), android.R.id.message));
        alert.getButton(button).performClick();
        idle();
        assertFalse(alert.isShowing());
    }

    // the stand-in server, as the signed-in user

    private JSONArray get(String path) throws Exception {
        // Replies have the shape {"response":{"data":[...]}}, and only the data array is returned.
        return new JSONObject(request("GET", path, null)).getJSONObject("response").getJSONArray("data");
    }

    private JSONObject post(String path, String form) throws Exception {
        // Returns the whole reply, because callers such as the timetable check read nested parts
        // of it themselves.
        return new JSONObject(request("POST", path, form));
    }

    private void clearFavourites() throws Exception {
        for (String kind : new String[]{"journey-planner", "bus-stop-finder", "timetable"}) {
            JSONArray all = get(FAV + "" + kind);
            // Deletes each record by its id, for all three kinds.
            for (int i = 0; i < all.length(); i++) request("DELETE", FAV + "" + kind + "/" + all.getJSONObject(i).getInt("id"), null);
        }
    }

    private String request(String method, String path, String form) throws Exception {
        // The token comes from the app's stored preferences, so these calls work as the signed-in
        // user only after home(true). lang_id=1 is added to every path. Only spaces in the form
        // are replaced, with '+'; everything else is sent as written.
        return StandInServer.http(method, path + "?lang_id=1&token=" + MyApp.Companion.getPrefs().getAuthToken(),
                form == null ? null : form.replace(" ", "+"));
    }

    // ----------------------------------------------------------------

    @Test
    public void aSecondTapOnAFavouriteBeingRemovedActsOnNoOtherRow() throws Exception {
        // For each of the three lists, the first row's delete button is tapped twice, the second
        // tap arriving after the adapter reports the change but before the next layout. Only one
        // record may go, and the row left on screen must be the second favourite.
        HomeActivity home = home(true).get();
        clearFavourites();
        post(FAV + "journey-planner", "from=Cardiff&from_lat=51.479&from_lng=-3.178&to=Swansea&to_lat=51.619&to_lng=-3.943"
                + "&date_time=2026-01-05 09:00:00&time_mode=LeaveAfter");
        post(FAV + "journey-planner", "from=Newport&from_lat=51.588&from_lng=-2.995&to=Cardiff&to_lat=51.479&to_lng=-3.178"
                + "&date_time=2026-01-05 09:00:00&time_mode=LeaveAfter");
        post(FAV + "bus-stop-finder", "reference=Castleton&data=UKWales:5390NPA20314");
        post(FAV + "bus-stop-finder", "reference=Sketty Cross&data=UKWales:5810AWA20355");
        post(FAV + "timetable", "description=Swansea - Cardiff&service=X13&route_code=X30&direction=1&timetable_key=GLB-X30-0623");
        post(FAV + "timetable", "description=Newport - Cardiff&service=X13&route_code=X30&direction=0&timetable_key=GLB-X30-0623");
        String[][] lists = {{"journey-planner", "Newport - Cardiff"}, {"bus-stop-finder", "Sketty Cross"}, {"timetable", "Newport - Cardiff"}};
        int[] buttons = {R.id.favouritesBtnJourneys, R.id.favouritesBtnBusStops, R.id.favouritesBtnTimetables};
        for (int k = 0; k < 3; k++) {
            View screen = open(home, tile(home, R.id.dashboardBtnFavourites), buttons[k]);
            StandInServer.waitFor(() -> rows(screen).size() == 2);
            View delete = rows(screen).get(0).findViewById(R.id.rowFavouriteItemDelete);
            delete.performClick();
            RecyclerView list = screen.findViewById(R.id.loadingRecyclerView);
            // a quick second tap, taken in before the next frame lays out the list without the removed row
            list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                // onChanged fires when the adapter announces its change; postAtFrontOfQueue runs
                // the second tap ahead of any layout already queued.
                @Override public void onChanged() { new Handler(Looper.getMainLooper()).postAtFrontOfQueue(delete::performClick); }
            });
            StandInServer.waitFor(() -> list.getAdapter().getItemCount() == 1);
            idle();
            // The kind is the assertion message, so a failure names the list concerned.
            assertEquals(lists[k][0], 1, get(FAV + lists[k][0]).length());
            assertEquals(lists[k][1], text(rows(screen).get(0), R.id.rowFavouriteItemTitle));
        }
    }

    @Test
    public void aFavouriteJourneyIsPlannedFromItsSavedPlacesWhenThePlaceSearchCannotBeReached() throws Exception {
        HomeActivity home = home(true).get();
        clearFavourites();
        post(FAV + "journey-planner", "from=Cardiff&from_lat=51.479&from_lng=-3.178&to=Swansea&to_lat=51.619&to_lng=-3.943"
                + "&date_time=2026-01-05 09:00:00&time_mode=LeaveAfter");
        View journeys = open(home, tile(home, R.id.dashboardBtnFavourites), R.id.favouritesBtnJourneys);
        StandInServer.waitFor(() -> rows(journeys).size() == 1);
        int closed;
        // Port 0 asks the system for a free port, and the socket closes when the try block ends,
        // so connections to that port are refused.
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        ((ApiHandler) ReflectionHelpers.getField(RepositoryFactory.INSTANCE.lookUpsRepository(app), "apiHandler")).setApi(new Retrofit.Builder()
                .baseUrl("http://127.0.0.1:" + closed + "/").addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(CoroutineCallAdapterFactory.create()).build().create(Api.class));
        // With the locality lookup unreachable, the results must still show the From and To names
        // saved in the favourite.
        rows(journeys).get(0).findViewById(R.id.rowFavouriteItemView).performClick();
        StandInServer.waitFor(() -> top(home) instanceof JourneyResultsFragment);
        assertEquals("Cardiff", text(top(home).requireView(), R.id.journeyResultsFromValue));
        assertEquals("Swansea", text(top(home).requireView(), R.id.journeyResultsToValue));
    }
}
