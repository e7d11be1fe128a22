/*
 * Robolectric tests that drive the app's own screens the way a user would: from SplashActivity to
 * MenuActivity, through the journey planner form and its pickers, to the results and details
 * screens, and finally to direct calls on SilverRailApi, AppLoaders, OldMyApp and LegsAdapter. The
 * private helpers at the bottom replay navigation by hand. next() builds the screen named by the
 * last started intent, returnTo() passes a finished screen's result back to its starter, and
 * until() idles the main looper while StandInServer.waitFor polls a condition. Each test must
 * therefore follow screens in the order they start them, and collect every started intent before
 * the next tap. State outside a single screen includes the "SETTINGS" preferences, the recent
 * locations, the static sv flags and the "pelvodex.server" system property.
 */
package com.pelvodex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.pelvodex.fragements.MiniMapFragment;
import com.pelvodex.fragements.StreetViewFragment;
import com.pelvodex.globals.OldMyApp;
import com.pelvodex.http.SilverRailApi;
import com.pelvodex.loader.AppLoaders;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import objects.JourneyPlannerData;
import objects.Journeys;
import objects.Leg;
import objects.Suggestions;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Java part: menu, journey planner form, results and details from SplashActivity, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class JourneyPlannerJavaTest {

    /**
     * Filled in by setUp before each test and used wherever a Context or the application's shadow
     * is needed.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Started before each test so that the requests made by the screens, loaders and
        // SilverRailApi during the test have a server that answers.
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    /** A plan made after an address search on the same SilverRailApi still goes to the planner. */
    @Test
    public void planAfterAnAddressSearchStillReachesThePlanner() {
        // A fresh api object is used, so the only state the plan call can inherit is whatever the
        // address search left in this same instance.
        SilverRailApi api = new SilverRailApi(app);
        // The address search has to return something first; otherwise the test would not show that
        // a plan still works after a search that did real work.
        assertFalse(api.getAddressOptions("Swa").isEmpty());
        JourneyPlannerData plan = api.JourneyPlanner("51.479,-3.178", "51.619,-3.943", "2030-06-17T08:00", null, null, "2030-06-17T08:00", 0, 0, 2, 4);
        assertNotNull(plan);
        assertFalse(plan.getJourney_list().isEmpty());
    }

    @Test
    public void menuSwitchesLanguageAndEachTileOpensItsScreenOrPage() {
        MenuActivity menu = menu();
        GridView top = menu.findViewById(R.id.menu_list), below = menu.findViewById(R.id.menu_list_below);
        // Each row holds the tile's label, the simple class name of the screen it should start,
        // and the ending its "url" extra must have, or null for screens that take no url.
        String[][] tiles = {{"Journey planner", "JourneyPlannerActivity", null}, {"Timetables", "WebViewHolderActivity", "/timetables/?app=1"},
                {"Bus stop finder", "BusStopFinderActivity", null}, {"Disruptions", "WebViewHolderActivity", "/disruptions/?app=1"},
                {"Favourites", "FavouritesActivity", null}, {"Flights", "WebViewHolderActivity", "/cardiff-airport-flights/?app=1"},
                {"Twitter", "WebViewHolderActivity", "/exampletransit"}, {"About", "WebViewHolderActivity", "/mobile-content/about/"},
                {"Feedback", "WebViewHolderActivity", "/mobile-content/feedback/"}};
        for (String[] tile : tiles) {
            // The tiles are split over two grids, so the label is looked up in the top grid first.
            // A negative index means the label is not there and the lower grid is used.
            GridView grid = shadowOf(top).findIndexOfItemContainingText(tile[0]) >= 0 ? top : below;
            // The click goes to the item_name view inside the tile rather than to the grid row,
            // because that child view is what the test expects to react to a tap.
            shadowOf(grid).findItemContainingText(tile[0]).findViewById(R.id.item_name).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only the intent its own tile started.
            Intent opened = shadowOf(menu).getNextStartedActivity();
            // The tile label is passed as the assertion message, so a failure names the tile that
            // went wrong.
            assertEquals(tile[0], "com.pelvodex.activity." + tile[1], opened.getComponent().getClassName());
            assertEquals(tile[0], opened.getStringExtra("title"));
            if (tile[2] != null) assertTrue(opened.getStringExtra("url").endsWith(tile[2]));
        }

        Button lang = menu.findViewById(R.id.lang_button);
        // The first tap switches to Welsh. The button then reads "Cymraeg" and lang_id is stored
        // as 2. The second tap returns to English and stores 1.
        lang.performClick();
        // Idling lets the menu finish any work it has posted after the switch before the labels
        // and grids are read.
        idle();
        assertEquals("Cymraeg", lang.getText().toString());
        assertEquals(2, app.getSharedPreferences("SETTINGS", 0).getInt("lang_id", 0));
        // The grid is looked up again by id instead of reusing the earlier reference, so the check
        // reads whatever the menu shows after the switch.
        assertNotNull(shadowOf((GridView) menu.findViewById(R.id.menu_list)).findItemContainingText("Cynllunydd taith"));
        View amdanom = shadowOf((GridView) menu.findViewById(R.id.menu_list_below)).findItemContainingText("Amdanom ni");
        amdanom.findViewById(R.id.item_name).performClick();
        // In Welsh the About tile is labelled "Amdanom ni" and opens its own page, which ends in
        // "/mobile-content/amdanom/" instead of "/mobile-content/about/".
        assertTrue(shadowOf(menu).getNextStartedActivity().getStringExtra("url").endsWith("/mobile-content/amdanom/"));

        lang.performClick();
        idle();
        assertEquals("English", lang.getText().toString());
        assertEquals(1, app.getSharedPreferences("SETTINGS", 0).getInt("lang_id", 0));
        assertNotNull(shadowOf((GridView) menu.findViewById(R.id.menu_list)).findItemContainingText("Journey planner"));
    }

    @Test
    public void plannerFormFillsFromItsPickersAndDialogs() throws Exception {
        JourneyPlannerActivity planner = planner();
        // Planning with no destination set brings up a dialog whose error_txt asks for one.
        // Tapping btn_yes dismisses it, so the rest of the test starts from an empty form.
        planner.findViewById(R.id.plan_my_journey).performClick();
        idle();
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.error_txt).contains("Please choose a destination."));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();

        // to: use current location
        grantLocation(51.4800, -3.1800);
        planner.findViewById(R.id.to).performClick();
        JourneyPlannerLocationsActivity locations = next(planner, JourneyPlannerLocationsActivity.class);
        // On the locations screen the view with id "to" picks the current location, so the
        // planner's to_location row then reads "Current location".
        locations.findViewById(R.id.to).performClick();
        // returnTo asserts that the locations screen has finished. The tap above must therefore
        // have closed it.
        returnTo(planner, locations);
        assertEquals("Current location", text(planner, R.id.to_location));

        // from: a suggestion for the typed text
        pickSuggestion(planner, R.id.from, "Newp", "Newport");
        assertEquals("Newport", text(planner, R.id.current_location));

        // Swapping exchanges both labels: "Current location" moves to the from row and "Newport"
        // to the to row.
        planner.findViewById(R.id.swap_locations).performClick();
        assertEquals("Current location", text(planner, R.id.current_location));
        assertEquals("Newport", text(planner, R.id.to_location));

        // from: the typed text geocoded
        planner.findViewById(R.id.from).performClick();
        locations = next(planner, JourneyPlannerLocationsActivity.class);
        LocationResultsActivity search = openSearch(locations, "Queen Street Station");
        // search_button geocodes the typed text instead of choosing a listed suggestion. The
        // answer comes back later, so the test waits for the screen to finish.
        search.findViewById(R.id.search_button).performClick();
        until(search::isFinishing);
        // The result passes back through two screens, first from search to locations and then from
        // locations to the planner. Skipping either hop leaves the planner unchanged.
        returnTo(locations, search);
        returnTo(planner, locations);
        assertEquals("Queen Street Station", text(planner, R.id.current_location));

        // when: tomorrow, then a date and time arriving by
        planner.findViewById(R.id.when).performClick();
        SelectDateTimeActivity when = next(planner, SelectDateTimeActivity.class);
        when.findViewById(R.id.tommorow).performClick();
        returnTo(planner, when);
        // Tomorrow's date is worked out from the clock, the same way the label is built. The check
        // uses only the day number and month name, since the weekday and time vary with the day
        // the test runs.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // months_eng is indexed by Calendar.MONTH, which counts from zero. For example, June is
        // index 5.
        String[] months = app.getResources().getStringArray(R.array.months_eng);
        assertTrue(text(planner, R.id.depart).startsWith("Departing "));
        assertTrue(text(planner, R.id.depart).contains(" " + tomorrow.get(Calendar.DATE) + " " + months[tomorrow.get(Calendar.MONTH)] + " - "));
        // Month 5 is June, because DatePicker also counts months from zero, and 17 June 2030 is a
        // Monday. With the radio whose id is "dept" the label reads "Arriving ... 09:30" and the
        // "depart" extra becomes 1.
        setWhen(planner, 2030, 5, 17, 9, 30, R.id.dept);
        assertEquals("Arriving Mon 17 Jun - 09:30", text(planner, R.id.depart));

        // Dialog item indices count from zero. Item 1 of the mode list gives "Bus" and
        // transport_type 1. Item 0 of the changes list gives "1 change" and max_changes 1. Item 3
        // of the walk list gives "Fast walker" and walk_speed_st 5.
        pickDialogItem(planner, R.id.how, 1);
        assertEquals("Bus", text(planner, R.id.how_transport));
        pickDialogItem(planner, R.id.max_changes, 0);
        assertEquals("1 change", text(planner, R.id.max_changes));
        pickDialogItem(planner, R.id.walk_speed, 3);
        assertEquals("Fast walker", text(planner, R.id.walk_speed));

        planner.findViewById(R.id.plan_my_journey).performClick();
        // Only the intent is inspected here; no results screen is built from it.
        Intent plan = shadowOf(planner).getNextStartedActivity();
        assertEquals(JourneyResultsActivity.class.getName(), plan.getComponent().getClassName());
        assertEquals("Queen Street Station", plan.getStringExtra("from_location"));
        // 51.4818 is the latitude returned by geocoding "Queen Street Station". It matches to
        // within 1e-4, so the geocoded point, not just its name, reaches the plan.
        assertEquals(51.4818, plan.getDoubleExtra("from_lat", 0), 1e-4);
        assertEquals("Newport", plan.getStringExtra("to_location"));
        assertEquals(51.588, plan.getDoubleExtra("to_lat", 0), 1e-4);
        // api_time is sent as yyyy-MM-ddTHH:mm with no seconds, made from the date and time picked
        // in setWhen.
        assertEquals("2030-06-17T09:30", plan.getStringExtra("api_time"));
        assertEquals(1, plan.getIntExtra("depart", -1));
        assertEquals(1, plan.getIntExtra("transport_type", -1));
        assertEquals(1, plan.getIntExtra("max_changes", -1));
        assertEquals(5, plan.getIntExtra("walk_speed_st", -1));
    }

    @Test
    public void resultsShowJourneysEarlierLaterRefreshAndSaveRecentPlaces() throws Exception {
        JourneyPlannerActivity planner = planner();
        JourneyResultsActivity results = planCardiffToNewport(planner);
        ListView list = results.findViewById(R.id.results_view);
        // rows() asks the adapter for every row, so the count is 5 even if fewer rows have been
        // laid out in the ListView.
        List<String> first = rows(list);
        assertEquals(5, first.size());
        // Each row's times text has the form "Depart HH:MM > Arrive HH:MM". The duration and
        // number of changes appear in time_changes, for example 44 minutes shown as "0 hr 44
        // mins".
        assertEquals("Depart 09:28 > Arrive 10:12", first.get(0));
        assertEquals("0 hr 44 mins 0 changes", text(list.getChildAt(0), R.id.time_changes));
        assertEquals("Cardiff", text(results, R.id.current_location));
        assertEquals("Departing Mon 17 Jun - 09:00", text(results, R.id.journey));

        // substring(7, 12) skips the 7 characters of "Depart " and keeps HH:MM. From "Depart 09:28
        // > Arrive 10:12" it would take "09:28".
        String lastDepart = first.get(first.size() - 1).substring(7, 12);
        results.findViewById(R.id.later).performClick();
        // Later fetches in the background, so the test idles until the rows change. The new first
        // row must then depart at the old last row's time, and the header changes to match.
        until(() -> !rows(list).equals(first));
        List<String> later = rows(list);
        assertEquals("Depart " + lastDepart, later.get(0).substring(0, 12));
        assertEquals("Departing Mon 17 Jun - " + lastDepart, text(results, R.id.journey));

        results.findViewById(R.id.earlier).performClick();
        // Earlier turns the query into one that arrives by the first row's arrival time.
        // substring(22) skips "Depart HH:MM > Arrive " (22 characters), which leaves that arrival
        // time. The last earlier row is that same journey.
        until(() -> text(results, R.id.journey).startsWith("Arriving"));
        List<String> earlier = rows(list);
        assertEquals(later.get(0), earlier.get(earlier.size() - 1));
        assertEquals("Arriving Mon 17 Jun - " + later.get(0).substring(22), text(results, R.id.journey));

        // Refreshing goes back to the original query, departing at 09:00, and shows exactly the
        // first list again.
        pullToRefresh(results.findViewById(R.id.container3));
        until(() -> text(results, R.id.journey).startsWith("Departing"));
        assertEquals("Departing Mon 17 Jun - 09:00", text(results, R.id.journey));
        assertEquals(first, rows(list));

        // the named endpoints are now recent locations on the planner's location screen
        until(() -> OldMyApp.getRecentLocations(app) != null && OldMyApp.getRecentLocations(app).size() == 2);
        planner.findViewById(R.id.to).performClick();
        JourneyPlannerLocationsActivity locations = next(planner, JourneyPlannerLocationsActivity.class);
        ListView recent = locations.findViewById(R.id.recent_locations);
        idle();
        // With recent places stored, the locations screen shows its when_tv view and a list with
        // both entries.
        assertEquals(View.VISIBLE, locations.findViewById(R.id.when_tv).getVisibility());
        assertEquals(2, recent.getAdapter().getCount());
        // Choosing the recent "Cardiff" entry fills the planner's to row just as a search would.
        shadowOf(recent).clickFirstItemContainingText("Cardiff");
        returnTo(planner, locations);
        assertEquals("Cardiff", text(planner, R.id.to_location));
    }

    @Test
    public void detailsShowLegsMapStreetViewFaresAndLegMap() throws Exception {
        JourneyResultsActivity results = planCardiffToNewport(planner());
        // Item 0 is the first journey in the list. Its details screen is expected to show three
        // legs.
        shadowOf((ListView) results.findViewById(R.id.results_view)).performItemClick(0);
        JourneyPlannerDetailsActivity details = next(results, JourneyPlannerDetailsActivity.class);
        ListView legs = details.findViewById(R.id.lv);
        idle();
        assertEquals(3, legs.getAdapter().getCount());
        View bus = legs.getChildAt(1);
        assertEquals("Walk", text(legs.getChildAt(0), R.id.destination_name));
        assertEquals("Bus", text(bus, R.id.destination_name));
        assertEquals("Queen Street Station", text(bus, R.id.dept_location));
        assertEquals("Newport Bus Station", text(bus, R.id.arr_location));
        assertEquals("09:38", text(bus, R.id.deptarting_time));
        // The walking leg has no fares, so its fares view is GONE, while the bus leg's fares view
        // is VISIBLE.
        assertEquals(View.GONE, legs.getChildAt(0).findViewById(R.id.fares).getVisibility());

        // a leg's fares
        assertEquals(View.VISIBLE, bus.findViewById(R.id.fares).getVisibility());
        // Tapping fares shows the fares_lv list. popBackStackImmediate removes it again before the
        // map part of the test, so the map and details views can be reached.
        bus.findViewById(R.id.fares).performClick();
        idle();
        ListView fares = details.findViewById(R.id.fares_lv);
        assertTrue(fares.getAdapter().getCount() > 0);
        assertTrue(text(fares.getChildAt(0), R.id.fare).matches(".+ £\\d+\\.\\d\\d"));
        details.getSupportFragmentManager().popBackStackImmediate();

        // all legs on the mini map; a marker opens street view there
        details.findViewById(R.id.map_icon).performClick();
        idle();
        assertEquals("Hide", text(details, R.id.map_icon));
        MiniMapFragment mini = (MiniMapFragment) details.getSupportFragmentManager().findFragmentById(R.id.map_container);
        GoogleMap map = mapOf(mini);
        // The mini map puts 4 markers on one line of 5 points for the whole journey. Markers are
        // numbered in the order they were added, so index 3 is the last one.
        assertEquals(4, map.getMarkers().size());
        assertEquals(1, map.getPolylines().size());
        assertEquals(5, map.getPolylines().get(0).getPoints().size());
        Marker end = map.getMarkers().get(3);
        // Clicking a marker replaces the mini map in map_container with a StreetViewFragment
        // placed at that marker, and sets the static flag JourneyPlannerDetailsActivity.sv.
        map.clickMarker(end);
        idle();
        StreetViewFragment street = (StreetViewFragment) details.getSupportFragmentManager().findFragmentById(R.id.map_container);
        AtomicReference<LatLng> at = new AtomicReference<>();
        street.getStreetViewPanoramaAsync(p -> at.set(p.getPosition()));
        idle();
        assertEquals(end.getPosition(), at.get());
        assertTrue(JourneyPlannerDetailsActivity.sv);
        // Two taps on back are needed before the icon reads "Map" again.
        details.findViewById(R.id.back).performClick();
        idle();
        details.findViewById(R.id.back).performClick();
        idle();
        assertEquals("Map", text(details, R.id.map_icon));

        // a leg opens its own map
        legs.getChildAt(1).findViewById(R.id.destination).performClick();
        MapViewLegActivity legMap = next(details, MapViewLegActivity.class);
        GoogleMap leg = mapOf((SupportMapFragment) legMap.getSupportFragmentManager().findFragmentById(R.id.map));
        assertEquals(1, leg.getPolylines().size());
        List<LatLng> points = leg.getPolylines().get(0).getPoints();
        assertEquals(3, points.size());
        assertEquals(2, leg.getMarkers().size());
        assertEquals(points.get(0), leg.getMarkers().get(0).getPosition());
        assertEquals(points.get(2), leg.getMarkers().get(1).getPosition());
    }

    /** The loaders the screens force-load fetch and parse the stand-in server's answers. */
    @Test
    public void appLoadersFetchSuggestionsAndJourneys() {
        // function_type selects what the loader does. loadInBackground is called directly on the
        // test thread, so no LoaderManager or looper is involved.
        Bundle args = new Bundle();
        args.putString("function_type", "SearchSuggestions");
        args.putString("str_identifier", "Swa");
        @SuppressWarnings("unchecked")
        ArrayList<Suggestions> found = (ArrayList<Suggestions>) new AppLoaders(app, args).loadInBackground();
        assertEquals(1, found.size());
        assertEquals("Swansea", found.get(0).getactual_name());
        // Suggestion latitudes are stored as strings, so the test parses one to compare it as a
        // number.
        assertEquals(51.619, Double.parseDouble(found.get(0).getlatitude()), 1e-6);

        // The loader uses named keys such as "walkspeed" and "max_changes" in place of the
        // positional arguments that SilverRailApi.JourneyPlanner takes.
        args = new Bundle();
        args.putString("function_type", "JourneyPlanner");
        args.putString("from", "51.479,-3.178");
        args.putString("to", "51.619,-3.943");
        args.putString("date", "2030-06-17T08:00");
        args.putString("api_time", "2030-06-17T08:00");
        args.putInt("max_changes", 2);
        args.putInt("walkspeed", 4);
        JourneyPlannerData plan = (JourneyPlannerData) new AppLoaders(app, args).loadInBackground();
        assertFalse(plan.getJourney_list().isEmpty());
        for (Journeys j : plan.getJourney_list()) {
            // Every journey departs on the requested date. The day filter tested in sameDayFilter
            // is applied on this path too.
            assertTrue(j.getDepartTime().startsWith("2030-06-17T"));
            assertTrue(j.getLegs().size() > 0);
            for (Leg leg : j.getLegs()) {
                assertNotNull(leg.getMode());
                // A leg's polyline is a text list of "lat,lng" points separated by ";", as in the
                // JSON built in the parsing test.
                assertTrue(leg.getPolyline().contains(";"));
            }
        }
        assertTrue(plan.getJourney_list().get(0).getModes().contains("Bus"));
    }

    @Test
    public void timeLabels() {
        // The last argument is the lang_id stored by the menu: 1 gives English names and 2 gives
        // Welsh. Input is accepted with or without seconds, and the result starts with a space.
        assertEquals(" Mon 17 Jun - 09:05", OldMyApp.convertDate("2030-06-17T09:05", "", app, 1));
        assertEquals(" Sul 23 Meh - 21:40", OldMyApp.convertDate("2030-06-23T21:40:00", "", app, 2));
        // The prefix and a space come before HH:MM. A null prefix returns the time alone, as in
        // "23:59".
        assertEquals("Depart 09:05", OldMyApp.convertDateAdapterDate("2030-06-17T09:05:00", "Depart", app));
        assertEquals("23:59", OldMyApp.convertDateAdapterDate("2030-06-17T23:59", null, app));
        // 80 minutes is split into 1 hour and 20 minutes. Zero hours is still shown, so 45 gives
        // "0 hr 45 mins".
        assertEquals("1 hr 20 mins", OldMyApp.convertHoursMinutes(80, " hr", " mins", app));
        assertEquals("0 hr 45 mins", OldMyApp.convertHoursMinutes(45, " hr", " mins", app));
    }

    @Test
    public void journeyParsingAttachesFaresAndProvidersAndKeepsOnlyTheDay() throws Exception {
        // The legs are templates in which %1$s is the date and %2$d the journey id, so one journey
        // string can be made for two different days.
        String walk = "{\"__type\":\"WalkLeg:http://www.jeppesen.com/journeyplanner\",\"Id\":1,\"Polyline\":\"51.1,-3.1;51.2,-3.2\","
                + "\"DestinationLocationDescription\":\"Stop A\",\"WalkDistanceMetres\":300,\"DepartTime\":\"%1$sT09:00:00\",\"ArriveTime\":\"%1$sT09:05:00\"}";
        String bus = "{\"__type\":\"TransitLeg:x\",\"Id\":2,\"mode\":\"Bus\",\"RouteCode\":\"X30\",\"ServiceProviderUid\":\"GLB\","
                + "\"Polyline\":\"51.2,-3.2;51.3,-3.3\",\"DestinationLocationDescription\":\"Stop B\",\"DepartTime\":\"%1$sT09:10:00\","
                + "\"ArriveTime\":\"%1$sT09:40:00\",\"RealTimeInfo\":{\"EstimatedDepartTime\":\"%1$sT09:12:00\"}}";
        // Fare 7 is valid for the sub-journey whose FirstLeg is 2, which is the Id of the bus leg.
        // The walking leg, Id 1, has no fare.
        String journey = "{\"Id\":%2$d,\"DepartTime\":\"%1$sT09:00:00\",\"ArriveTime\":\"%1$sT09:40:00\",\"ChangeCount\":0,\"DurationMinutes\":40,"
                + "\"ValidFares\":[{\"Id\":7,\"SubJourney\":{\"FirstLeg\":2}}],\"Legs\":[" + walk + "," + bus + "]}";
        // The reference data names provider GLB "Green Line". The second journey is on the 18th,
        // while the request below is for the 17th.
        JSONObject response = new JSONObject("{\"Journeys\":[" + String.format(journey, "2030-06-17", 1) + "," + String.format(journey, "2030-06-18", 2)
                + "],\"ServiceProviderReferenceData\":[{\"ServiceProviderUid\":\"GLB\",\"Name\":\"Green Line\"}],"
                + "\"Fares\":[{\"Id\":7,\"Description\":\"Single\",\"Price\":{\"Amount\":\"3.30\"}}]}");
        // The fourth argument, "2030-06-17T08:30", is the time the request was made for. Journeys
        // are kept only if they fall on its day.
        JourneyPlannerData plan = new SilverRailApi(app).createObject(response, "a", "b", "2030-06-17T08:30", "B", "A", null, 0);

        // Only the journey on the 17th remains, so its Id is 1.
        assertEquals(1, plan.getJourney_list().size());
        Journeys j = plan.getJourney_list().get(0);
        assertEquals(1, j.getId());
        // The walking leg's mode comes from its "WalkLeg" __type, while the bus leg's comes from
        // its "mode" field. The journey lists the modes in leg order.
        assertEquals("[Walk, Bus]", j.getModes().toString());
        Leg w = j.getLegs().get(0), b = j.getLegs().get(1);
        assertEquals("Walk", w.getMode());
        assertTrue(w.getFares_list().isEmpty());
        // The estimated departure in RealTimeInfo, 09:12, replaces the timetabled 09:10.
        assertEquals("2030-06-17T09:12:00", b.getDepartTime());
        // The name "Green Line" is found through the leg's ServiceProviderUid, GLB, in
        // ServiceProviderReferenceData.
        assertEquals("Green Line", b.getService());
        // The fare reaches the bus leg because its ValidFares entry has FirstLeg 2. Its text is
        // taken from the Fares entry with the same Id, 7.
        assertEquals(1, b.getFares_list().size());
        assertEquals("Single", b.getFares_list().get(0).getDescription());
        assertEquals("3.30", b.getFares_list().get(0).getAmount());
        assertTrue(b.getFare_exist());
    }

    @Test
    public void sameDayFilter() {
        SilverRailApi api = new SilverRailApi(app);
        // Only the date part counts. 23:59 on the same day passes, while a change in the day, the
        // month or the year fails. A null journey time counts as the same day.
        assertTrue(api.checkIsSameDay("2030-06-17T08:30", "2030-06-17T23:59:00"));
        assertFalse(api.checkIsSameDay("2030-06-17T08:30", "2030-06-18T00:01:00"));
        assertFalse(api.checkIsSameDay("2030-06-17T08:30", "2030-07-17T09:00:00"));
        assertFalse(api.checkIsSameDay("2030-06-17T08:30", "2031-06-17T09:00:00"));
        assertTrue(api.checkIsSameDay("2030-06-17T08:30", null));
    }

    // ---------------------------------------------------------------- the app's own navigation

    private static MenuActivity menu() {
        // The clock is moved three seconds on so that whatever SplashActivity has posted runs and
        // starts MenuActivity, which next() then picks up.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        MenuActivity menu = next(splash, MenuActivity.class);
        idle();
        return menu;
    }

    /**
     * Each call builds a new splash and menu, so every test that uses it starts from a freshly
     * opened planner.
     */
    private static JourneyPlannerActivity planner() {
        MenuActivity menu = menu();
        shadowOf((GridView) menu.findViewById(R.id.menu_list)).findItemContainingText("Journey planner").findViewById(R.id.item_name).performClick();
        return next(menu, JourneyPlannerActivity.class);
    }

    /** From Cardiff to Newport, leaving after 09:00 on Monday 17 June 2030, as typed into the planner. */
    private static JourneyResultsActivity planCardiffToNewport(JourneyPlannerActivity planner) throws Exception {
        // Both ends are chosen through the suggestion list. The radio with id "arr" gives the
        // "Departing Mon 17 Jun - 09:00" header seen on the results screen.
        pickSuggestion(planner, R.id.from, "Card", "Cardiff");
        pickSuggestion(planner, R.id.to, "Newp", "Newport");
        setWhen(planner, 2030, 5, 17, 9, 0, R.id.arr);
        planner.findViewById(R.id.plan_my_journey).performClick();
        JourneyResultsActivity results = next(planner, JourneyResultsActivity.class);
        ListView list = results.findViewById(R.id.results_view);
        // The results load in the background. Waiting for at least one child row means the list is
        // filled before the test reads it.
        until(() -> list.getAdapter() != null && list.getChildCount() > 0);
        return results;
    }

    /**
     * row is the planner view to open, either from or to. The first suggestion containing place is
     * tapped, and the result is passed back through both screens.
     */
    private static void pickSuggestion(JourneyPlannerActivity planner, int row, String typed, String place) throws Exception {
        planner.findViewById(row).performClick();
        JourneyPlannerLocationsActivity locations = next(planner, JourneyPlannerLocationsActivity.class);
        LocationResultsActivity search = openSearch(locations, typed);
        ListView list = search.findViewById(R.id.results_view);
        until(() -> list.getAdapter() != null && list.getChildCount() > 0);
        shadowOf(list).clickFirstItemContainingText(place);
        returnTo(locations, search);
        returnTo(planner, locations);
    }

    /**
     * Typing into search_text_m starts a lookup through the loader manager. The test waits until
     * no loader is still running, so the results list is ready.
     */
    private static LocationResultsActivity openSearch(JourneyPlannerLocationsActivity locations, String typed) throws Exception {
        locations.findViewById(R.id.search_area).performClick();
        LocationResultsActivity search = next(locations, LocationResultsActivity.class);
        ((TextView) search.findViewById(R.id.search_text_m)).setText(typed);
        until(() -> !search.getSupportLoaderManager().hasRunningLoaders());
        return search;
    }

    /**
     * m counts from zero, as DatePicker does. radio is the arrive or depart choice, and done
     * closes the screen so returnTo can pass its result back.
     */
    private static void setWhen(JourneyPlannerActivity planner, int y, int m, int d, int hour, int minute, int radio) {
        planner.findViewById(R.id.when).performClick();
        SelectDateTimeActivity when = next(planner, SelectDateTimeActivity.class);
        ((DatePicker) when.findViewById(R.id.datePicker1)).updateDate(y, m, d);
        ((TimePicker) when.findViewById(R.id.timePicker1)).setHour(hour);
        ((TimePicker) when.findViewById(R.id.timePicker1)).setMinute(minute);
        when.findViewById(radio).performClick();
        when.findViewById(R.id.done).performClick();
        returnTo(planner, when);
    }

    /**
     * The dialog checked is the most recent AlertDialog, so opener must be the view whose tap
     * shows it. item counts from zero.
     */
    private static void pickDialogItem(Activity activity, int opener, int item) {
        activity.findViewById(opener).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        shadowOf(dialog).clickOnItem(item);
        idle();
    }

    /**
     * Removes the next started intent, checks that it names the expected class, and builds that
     * activity from it with setup(), which runs it through create, start and resume.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands a finished screen's result back to the screen that started it. */
    private static void returnTo(Activity parent, Activity child) {
        // receiveResult matches child.getIntent() with the request the parent started, and
        // delivers the child's result code and data to it.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    /**
     * Both permissions are granted before the position is reported. The fix is stamped with the
     * current time, so it looks recent to the app.
     */
    private void grantLocation(double lat, double lng) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);
    }

    /** A pull ends in the layout's refresh listener (the spinner's end is only heard where views are drawn). */
    private static void pullToRefresh(SwipeRefreshLayout swipe) {
        // The layout calls its listener only at the end of the spinner animation, so the listener
        // is read from the private field mListener and called directly. setRefreshing(true) first
        // puts the layout in the same state a real pull would.
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(swipe, "mListener");
        swipe.setRefreshing(true);
        listener.onRefresh();
    }

    /**
     * The map callback is posted. idle() lets it run, and the method returns null if it never
     * runs.
     */
    private static GoogleMap mapOf(SupportMapFragment fragment) {
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        fragment.getMapAsync(map::set);
        idle();
        return map.get();
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Passing null as convertView makes the adapter build a new row each time. A null adapter
        // returns an empty list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            rows.add(text(list.getAdapter().getView(i, null, list), R.id.times));
        return rows;
    }

    private static String text(Activity a, int id) {
        // Searching the window's decor view finds views anywhere on the screen, including
        // fragments. The other overload throws if the view is not a TextView.
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Runs the main looper a frame on: posted work and layout. */
    private static void idle() {
        // 50 milliseconds of looper time is enough for posted tasks and one pass of layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static void until(BooleanSupplier condition) throws InterruptedException {
        // The looper is idled before every check, so results that background work posts to the
        // main thread are delivered and the condition can become true.
        StandInServer.waitFor(() -> {
            idle();
            return condition.getAsBoolean();
        });
    }


    /** The start the planner fills in from the GPS position plans like a chosen one. */
    @Test
    public void plannerPlansFromTheGpsPositionItFilledIn() throws Exception {
        // Location is granted before the planner is built, so the form fills its from row from the
        // 51.48, -3.18 fix when it opens.
        grantLocation(51.4800, -3.1800);
        JourneyPlannerActivity planner = planner();
        assertEquals("Current location", text(planner, R.id.current_location));
        pickSuggestion(planner, R.id.to, "Newp", "Newport");
        planner.findViewById(R.id.plan_my_journey).performClick();
        Intent plan = shadowOf(planner).getNextStartedActivity();
        assertNotNull(plan);
        assertEquals(JourneyResultsActivity.class.getName(), plan.getComponent().getClassName());
        // The latitude of the reported fix is carried into from_lat, just as a chosen place's
        // latitude would be.
        assertEquals(51.48, plan.getDoubleExtra("from_lat", 0), 1e-4);
    }

    /** A failed Earlier or Later ends its spinner and the next tap asks again. */
    @Test
    public void resultsAskAgainAfterAFailedRequest() throws Exception {
        JourneyResultsActivity results = planCardiffToNewport(planner());
        ListView list = results.findViewById(R.id.results_view);
        List<String> first = rows(list);
        SwipeRefreshLayout swipe = results.findViewById(R.id.container3);
        // The address is saved and put back in the finally block even if the wait fails, so the
        // second tap and later tests reach StandInServer again.
        String server = System.getProperty("pelvodex.server");
        System.setProperty("pelvodex.server", "http://127.0.0.1:9/");   // nothing answers there
        try {
            results.findViewById(R.id.later).performClick();
            // The failed request must stop the spinner. Otherwise the wait would never finish.
            until(() -> !swipe.isRefreshing());
        } finally {
            System.setProperty("pelvodex.server", server);
        }
        // The failure leaves the shown rows as they were. The next tap succeeds and changes them.
        assertEquals(first, rows(list));
        results.findViewById(R.id.later).performClick();
        until(() -> !rows(list).equals(first));
    }

    /** A leg of another mode without fares shows no fares and no departure, also in a row a bus leg used. */
    @Test
    public void legRowsShowFaresAndDepartureOnlyWhereTheLegHasThem() throws Exception {
        // The placeholders are leg Id, mode, route, depart time and arrive time. The bus leg gets
        // Id 2, which matches FirstLeg in fare 7. The ferry leg gets Id 3 and has no fare.
        String leg = "{\"__type\":\"TransitLeg:x\",\"Id\":%d,\"mode\":\"%s\",\"RouteCode\":\"%s\",\"Polyline\":\"51.2,-3.2;51.3,-3.3\","
                + "\"DepartTime\":\"2030-06-17T%s:00\",\"ArriveTime\":\"2030-06-17T%s:00\"}";
        JSONObject response = new JSONObject("{\"Journeys\":[{\"Id\":1,\"DepartTime\":\"2030-06-17T09:10:00\","
                + "\"ValidFares\":[{\"Id\":7,\"SubJourney\":{\"FirstLeg\":2}}],\"Legs\":[" + String.format(leg, 2, "Bus", "X30", "09:10", "09:40")
                + "," + String.format(leg, 3, "Ferry", "F1", "09:50", "10:20") + "]}],"
                + "\"Fares\":[{\"Id\":7,\"Description\":\"Single\",\"Price\":{\"Amount\":\"3.30\"}}]}");
        ArrayList<Leg> legs = new SilverRailApi(app).createObject(response, "a", "b", "2030-06-17T08:30", "B", "A", null, 0)
                .getJourney_list().get(0).getLegs();
        assertTrue(legs.get(0).getFare_exist());
        assertFalse(legs.get(1).getFare_exist());

        // A plain Activity is enough to host the adapter. No journey screen is needed.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        com.pelvodex.adapters.LegsAdapter adapter = new com.pelvodex.adapters.LegsAdapter(host, host, legs, null);
        ListView list = new ListView(host);
        View row = adapter.getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.fares).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.departure_area).getVisibility());
        // Passing the first row back as convertView makes the adapter reuse it. The bus leg set
        // fares and departure_area to VISIBLE, so the ferry leg must set both back to GONE.
        assertEquals(row, adapter.getView(1, row, list));
        assertEquals(View.GONE, row.findViewById(R.id.fares).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.departure_area).getVisibility());
    }

    /** Fares stacked by a double tap, and a leg map without street view or recreated in it, each go back. */
    @Test
    public void faresAndLegMapGoBackFromWhatTheyStacked() throws Exception {
        JourneyResultsActivity results = planCardiffToNewport(planner());
        shadowOf((ListView) results.findViewById(R.id.results_view)).performItemClick(0);
        JourneyPlannerDetailsActivity details = next(results, JourneyPlannerDetailsActivity.class);
        ListView legs = details.findViewById(R.id.lv);
        idle();
        View fares = legs.getChildAt(1).findViewById(R.id.fares);
        // Two taps stack two fares entries. The first pop still leaves a filled fares_lv, and only
        // the second pop removes it.
        fares.performClick();
        fares.performClick();
        idle();
        details.getSupportFragmentManager().popBackStackImmediate();
        assertTrue(((ListView) details.findViewById(R.id.fares_lv)).getAdapter().getCount() > 0);
        details.getSupportFragmentManager().popBackStackImmediate();
        assertEquals(null, details.findViewById(R.id.fares_lv));

        legs.getChildAt(1).findViewById(R.id.destination).performClick();
        // The controller is kept so the screen can be recreated later in the test.
        org.robolectric.android.controller.ActivityController<MapViewLegActivity> leg =
                Robolectric.buildActivity(MapViewLegActivity.class, shadowOf(details).getNextStartedActivity()).setup();
        GoogleMap map = mapOf((SupportMapFragment) leg.get().getSupportFragmentManager().findFragmentById(R.id.map));
        // no panorama at the tapped end: the message's button brings the map back
        map.clickMarker(map.getMarkers().get(0));
        idle();
        ((StreetViewFragment) leg.get().getSupportFragmentManager().findFragmentById(R.id.main)).onStreetViewPanoramaChange(null);
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        idle();
        assertFalse(MapViewLegActivity.sv);
        assertEquals(View.VISIBLE, leg.get().findViewById(R.id.map_area).getVisibility());

        // street view still showing when the screen is recreated: Back returns to the map
        map.clickMarker(map.getMarkers().get(1));
        idle();
        // The StreetViewFragment shown for the second marker is restored in R.id.main after
        // recreation. Back then removes it and shows map_area again.
        leg.recreate();
        idle();
        assertTrue(leg.get().getSupportFragmentManager().findFragmentById(R.id.main) instanceof StreetViewFragment);
        leg.get().onBackPressed();
        idle();
        assertFalse(MapViewLegActivity.sv);
        assertEquals(null, leg.get().getSupportFragmentManager().findFragmentById(R.id.main));
        assertEquals(View.VISIBLE, leg.get().findViewById(R.id.map_area).getVisibility());
    }

    /** The map screen asks its map for the two places it marks. */
    @Test
    public void mapScreenMarksItsTwoPlaces() {
        Activity screen = Robolectric.buildActivity(MapActivity.class).setup().get();
        idle();
        // MapActivity puts its map fragment straight into android.R.id.content.
        GoogleMap map = mapOf((SupportMapFragment) ((androidx.fragment.app.FragmentActivity) screen).getSupportFragmentManager()
                .findFragmentById(android.R.id.content));
        // Marker order follows the order they were added: "Office" comes first, then "Home". The
        // camera is centred on 51.528301, -3.20859.
        assertEquals(2, map.getMarkers().size());
        assertEquals("Office", map.getMarkers().get(0).getTitle());
        assertEquals("Home", map.getMarkers().get(1).getTitle());
        assertEquals(new LatLng(51.528301, -3.20859), map.getCameraPosition().target);
    }

    /** A stop's marker put into an intent comes back whole. */
    @Test
    public void stopMarkerComesBackWholeFromAnIntent() {
        // BusStopsJavaTest.SWANSEA is shared with BusStopsJavaTest. The title contains a comma,
        // and the check relies on that.
        objects.Markers stop = new objects.Markers(120, 2, "SWA", BusStopsJavaTest.SWANSEA, "Swansea Bus Station, Plymouth Street",
                51.6177, -3.9442, "Z1", "Bus", "4,X1", "A", "NE");
        android.os.Parcel parcel = android.os.Parcel.obtain();
        // Writing the whole intent to a Parcel and reading it back makes Markers go through its
        // own parcelling code.
        new Intent().putExtra("stop", stop).writeToParcel(parcel, 0);
        // The position must be reset to 0 before reading, or createFromParcel would start at the
        // end of what was written.
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        // The extras need a class loader that knows Markers before getParcelableExtra can rebuild
        // it.
        received.setExtrasClassLoader(objects.Markers.class.getClassLoader());
        objects.Markers back = received.getParcelableExtra("stop");
        // getTitles()[1] is the part after the comma, " Plymouth Street", with its leading space.
        // That space is why the expected string has two spaces after -3.9442.
        assertEquals(BusStopsJavaTest.SWANSEA + " 51.6177 -3.9442  Plymouth Street A NE",
                back.getstopuid() + " " + back.getlatitude() + " " + back.getlonitude() + " " + back.getTitles()[1] + " " + back.getPosition() + " " + back.getBearing());
        // recycle returns the Parcel to the pool it came from.
        parcel.recycle();
    }
}
