/*
 * Drives the journey planner end to end under Robolectric. Each test starts AuthActivity and
 * enters as a guest or a signed-in user, builds HomeActivity from the intent AuthActivity started,
 * and opens the planner from the dashboard. It then fills the form, plans, and reads the results,
 * legs, fares and maps that come back from StandInServer. Screens are fragments replaced in
 * homeContainer, so every lookup goes through top() and v(), which search only the fragment on
 * top. Replies arrive off the main thread, so tests poll with StandInServer.waitFor, while each
 * click settles by idling the main looper. openPlanner sets the home field that the helpers read,
 * so it must run first in every test.
 */
package norsanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.pelvodex.activity.R;
import com.pelvodex.activity.StandInServer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import norsanex.domain.authentication.AuthActivity;
import norsanex.domain.home.HomeActivity;
import norsanex.domain.home.WebViewFragment;
import norsanex.domain.journeyplanner.JourneyPlannerFragment;
import norsanex.domain.journeyplanner.JourneyRequest;
import norsanex.domain.journeyplanner.JourneyResultsFragment;
import norsanex.domain.journeyplanner.JourneyViewModel;
import norsanex.domain.journeyplanner.StreetViewFragment;
import norsanex.util.PrefsManager;
import norsanex.util.db.RepositoryFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The Kotlin part's journey planner, from AuthActivity through the dashboard tile, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class JourneyPlannerTest {
    private String server;
    /**
     * The HomeActivity built by openPlanner. top(), v(), request() and the permission and intent
     * checks all read it, so it is null until openPlanner has run.
     */
    private HomeActivity home;

    @Before
    @After // the app keeps its state per process: leave a fresh install for the next test class
    public void freshInstall() throws Exception {
        server = StandInServer.freshInstall();
    }

    // ------------------------------------------------------------------

    @Test
    public void plannerFormPicksPlacesSwapsAndRefusesEmptyEnds() throws Exception {
        // As a guest, the spinners hold the defaults checked here. The signed-in test expects
        // other max-changes and walk-speed values, which come from the user's stored preferences.
        openPlanner(false);
        assertEquals("Journey planner", text(v(R.id.toolbarTitle)));
        assertEquals("All transport", spinnerText(R.id.plannerTransportModesSpinner));
        assertEquals("1 change", spinnerText(R.id.plannerMaxChangesSpinner));
        assertEquals("Fast", spinnerText(R.id.plannerWalkSpeedSpinner));

        // With neither end chosen, planning is refused with a toast that names the origin first.
        // Once the origin is set, the same button's toast names the destination instead.
        click(v(R.id.plannerBtnPlanJourney));
        assertEquals("Please choose where you are travelling from", ShadowToast.getTextOfLatestToast());
        pickPlace(R.id.plannerFromLocationTextView, "Cowb", "Cowbridge");
        assertEquals("Cowbridge", text(v(R.id.plannerFromLocationTextView)));
        click(v(R.id.plannerBtnPlanJourney));
        assertEquals("Please choose where you are travelling to", ShadowToast.getTextOfLatestToast());

        // the place picked before is listed as recent (Room) and picked from there
        click(v(R.id.plannerToLocationTextView));
        // The recents list is filled asynchronously from the Room database, so the test waits for
        // a row showing the place instead of reading the list at once.
        StandInServer.waitFor(() -> recent("Cowbridge") != null);
        click(recent("Cowbridge"));
        assertEquals("Cowbridge", text(v(R.id.plannerToLocationTextView)));

        // "use current location" asks for the permission, then takes the place from the location service
        click(v(R.id.plannerFromLocationTextView));
        click(v(R.id.journeyAddressUseCurrentLocation));
        // The request code is read back from the shadow so that the result delivered below carries
        // the same code the activity asked with.
        int request = shadowOf(home).getLastRequestedPermission().requestCode;
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5886);
        here.setLongitude(-2.9966);
        here.setAccuracy(10);
        here.setTime(System.currentTimeMillis());
        // The fix is simulated before the grant, so a location is already present when the granted
        // result is handled below.
        shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // Granting on the application shadow makes later permission checks pass. The callback is
        // then invoked by hand, because Robolectric only records the request and does not answer
        // it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(location);
        home.onRequestPermissionsResult(request, location, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
        // Taking the current location closes the address screen, which leaves the planner on top
        // with the origin filled in.
        assertTrue(top() instanceof JourneyPlannerFragment);
        assertEquals("Current location", text(v(R.id.plannerFromLocationTextView)));

        // Swap exchanges the two ends, including the current-location entry.
        click(v(R.id.plannerSwapLocationsButton));
        assertEquals("Cowbridge", text(v(R.id.plannerFromLocationTextView)));
        assertEquals("Current location", text(v(R.id.plannerToLocationTextView)));

        // walking: no date, options hidden, the walker planner answers with one walk
        click(v(R.id.plannerBtnWalkingJourney));
        // The walking button hides the transport options container, and plan() below then plans in
        // walking mode.
        assertEquals(View.GONE, v(R.id.plannerTransportJourneyDetailsContainer).getVisibility());
        RecyclerView list = plan();
        // A walking result shows neither the Earlier button nor a date line.
        assertEquals(View.GONE, v(R.id.journeyBtnEarlier).getVisibility());
        assertEquals(View.GONE, v(R.id.journeyResultsJourneyDate).getVisibility());
        // There is one walk with no changes. Mode icons are fully opaque when the journey uses
        // that mode and dimmed to 0.2 when it does not.
        assertEquals(1, list.getAdapter().getItemCount());
        View walk = row(list, 0);
        assertEquals("Changes: 0", text(walk, R.id.rowJourneysChangesTextView));
        assertEquals(1.0f, walk.findViewById(R.id.rowJourneysModeWalking).getAlpha(), 0);
        assertEquals(0.2f, walk.findViewById(R.id.rowJourneysModeBus).getAlpha(), 0);
    }

    @Test
    public void dateScreenSetsDepartingOrArrivingDayAndTime() throws Exception {
        // Tomorrow and Today rewrite the date field, and the back button leaves the date screen.
        // After that, the setWhen calls exercise the arriving and departing choices.
        openPlanner(false);
        click(v(R.id.plannerDateTextView));
        // Expected dates use the screen's day-first pattern. Tomorrow is now plus 86400000 ms,
        // which is one day (24 × 60 × 60 × 1000).
        SimpleDateFormat day = new SimpleDateFormat("dd-MM-yyyy");
        String today = day.format(new Date()), tomorrow = day.format(new Date(System.currentTimeMillis() + 86400000));
        click(v(R.id.journeyDateBtnTomorrow));
        assertEquals(tomorrow, text(v(R.id.journeyDateTextView)));
        click(v(R.id.journeyDateBtnToday));
        assertEquals(today, text(v(R.id.journeyDateTextView)));
        click(v(R.id.journeyDateBtnNow));
        click(v(R.id.toolbarBackBtn));

        // Arriving true maps to the Arriving label and the time mode ArriveBy in the view model's
        // request. False gives Departing and LeaveAfter.
        setWhen(true, 2030, 6, 14, 9, 5);
        assertEquals("Arriving 14-06-2030 09:05", text(v(R.id.plannerDateTextView)));
        assertEquals("ArriveBy", request().getTimeMode());
        // The request's date-time has seconds after the minute that the test does not fix, so only
        // the part up to the minute and its colon is compared.
        assertTrue(request().getDateTime().startsWith("2030-06-14 09:05:"));
        setWhen(false, 2030, 6, 15, 21, 40);
        assertEquals("Departing 15-06-2030 21:40", text(v(R.id.plannerDateTextView)));
        assertEquals("LeaveAfter", request().getTimeMode());
    }

    @Test
    public void resultsListJourneysByDayRefreshAndTellGuestsToSignIn() throws Exception {
        // A guest plan between these places returns five journeys, all on the same day.
        openPlanner(false);
        pickPlace(R.id.plannerFromLocationTextView, "Newp", "Newport");
        pickPlace(R.id.plannerToLocationTextView, "Swan", "Swansea");
        setWhen(false, 2030, 6, 14, 9, 30);
        RecyclerView list = plan();
        assertEquals("Newport", text(v(R.id.journeyResultsFromValue)));
        assertEquals("Swansea", text(v(R.id.journeyResultsToValue)));
        assertEquals("Departing 14-06-2030 09:30", text(v(R.id.journeyResultsJourneyDate)));
        assertEquals(5, list.getAdapter().getItemCount());
        View first = row(list, 0);
        // Only the first row of a day shows the day header. The next row of the same day hides it.
        assertEquals(View.VISIBLE, first.findViewById(R.id.rowJourneysHeader).getVisibility());
        assertEquals("Fri, 14 Jun 2030", text(first, R.id.rowJourneysHeaderDate));
        assertEquals("10:08 - 12:42", text(first, R.id.rowJourneysTimetableTextView));
        // Duration is arrival minus departure: 12:42 − 10:08 gives 2 h 34 mins.
        assertEquals("2 h 34 mins", text(first, R.id.rowJourneysDurationTextView));
        assertEquals("Changes: 1", text(first, R.id.rowJourneysChangesTextView));
        assertEquals(1.0f, first.findViewById(R.id.rowJourneysModeBus).getAlpha(), 0);
        assertEquals(0.2f, first.findViewById(R.id.rowJourneysModeTrain).getAlpha(), 0);
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.rowJourneysHeader).getVisibility());
        assertEquals("14:08 - 16:42", text(row(list, 4), R.id.rowJourneysTimetableTextView));

        // pull to refresh plans again
        SwipeRefreshLayout refresh = v(R.id.loadingRefreshLayout);
        // A refresh replaces the adapter. Waiting for a different adapter on a visible list tells
        // the test that the new answer is shown.
        RecyclerView.Adapter<?> before = list.getAdapter();
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        // The list hides at once while the new request is in flight.
        assertEquals(View.GONE, list.getVisibility());
        StandInServer.waitFor(() -> list.getAdapter() != before && list.getVisibility() == View.VISIBLE);
        assertEquals("10:08 - 12:42", text(row(list, 0), R.id.rowJourneysTimetableTextView));

        // A guest tapping the favourite gets a sign-in alert. Its positive button finishes
        // HomeActivity and starts AuthActivity.
        click(v(R.id.journeyResultsToolbarFavourite));
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please sign in or create an account to use this.", text(alert.findViewById(android.R.id.message)));
        click(alert.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(home.isFinishing());
        assertEquals(AuthActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noJourneysShowsItsTextAndTwoLinks() throws Exception {
        // With this late departure the plan returns no journeys, so the no-results text is shown.
        openPlanner(false);
        pickPlace(R.id.plannerFromLocationTextView, "Card", "Cardiff");
        pickPlace(R.id.plannerToLocationTextView, "Swan", "Swansea");
        setWhen(false, 2030, 6, 14, 23, 30);
        plan();
        TextView none = v(R.id.journeyNoResultsTextView);
        assertEquals(View.VISIBLE, none.getVisibility());
        assertEquals("No journeys were found. Read the journey planner help or change your search and try again.", text(none));
        // Both links are ClickableSpans inside that text. The first opens a WebViewFragment, and
        // the second returns to the planner with the form as it was.
        ClickableSpan[] links = ((Spanned) none.getText()).getSpans(0, none.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[0].onClick(none);
        idle();
        assertTrue(top() instanceof WebViewFragment);
        // Back from the web page lands on the results screen again, not on the planner.
        click(v(R.id.toolbarBackBtn));
        assertTrue(top() instanceof JourneyResultsFragment);
        links[1].onClick(none);
        idle();
        assertTrue(top() instanceof JourneyPlannerFragment);
        assertEquals("Cardiff", text(v(R.id.plannerFromLocationTextView)));
    }

    @Test
    public void signedInPlannerStartsFromThePreferencesAndSavesTheFavourite() throws Exception {
        // A signed-in user's planner starts from stored preferences, so max changes and walk speed
        // differ from the guest defaults.
        openPlanner(true);
        assertEquals("All transport", spinnerText(R.id.plannerTransportModesSpinner));
        assertEquals("2 changes", spinnerText(R.id.plannerMaxChangesSpinner));
        assertEquals("Average", spinnerText(R.id.plannerWalkSpeedSpinner));
        pickPlace(R.id.plannerFromLocationTextView, "Card", "Cardiff");
        pickPlace(R.id.plannerToLocationTextView, "Newp", "Newport");
        setWhen(false, 2030, 6, 14, 8, 0);
        RecyclerView list = plan();
        assertEquals("08:29 - 09:12", text(row(list, 0), R.id.rowJourneysTimetableTextView));

        View favourite = v(R.id.journeyResultsToolbarFavourite);
        // Saving disables the favourite button, and that is the signal used here that the save
        // call has finished.
        click(favourite);
        StandInServer.waitFor(() -> !favourite.isEnabled());
        // The favourite is read back through the server's HTTP API with the session token. The
        // test takes the last entry of data as the one just saved.
        String token = PrefsManager.Companion.getInstance(home).getAuthToken();
        JSONArray saved = new JSONObject(http("GET", "user/current/favourites/journey-planner?token=" + token))
                .getJSONObject("response").getJSONArray("data");
        JSONObject mine = saved.getJSONObject(saved.length() - 1);
        assertTrue(mine.toString(), mine.getString("date_time").startsWith("2030-06-14 08:00:"));
        assertEquals("Cardiff", mine.getString("from"));
        assertEquals("Newport", mine.getString("to"));
        assertEquals("51.588", mine.getString("to_lat"));
        assertEquals("LeaveAfter", mine.getString("time_mode"));
        // The saved favourite is removed again, so the user's favourites on the server go back to
        // how they were.
        http("DELETE", "user/current/favourites/journey-planner/" + mine.getInt("id") + "?token=" + token);
    }

    @Test
    public void legsShowModeServiceOperatorTimesFaresMapsStreetViewAndTicket() throws Exception {
        openPlanner(false);
        pickPlace(R.id.plannerFromLocationTextView, "Tenb", "Tenby");
        pickPlace(R.id.plannerToLocationTextView, "Pemb", "Pembroke");
        setWhen(false, 2030, 6, 14, 10, 0);
        // Opening the first journey row shows its legs in the toolbar's legs list.
        click(row(plan(), 0).findViewById(R.id.rowJourneysRoot));
        RecyclerView legs = v(R.id.toolbarJourneyLegsRecyclerView);
        assertEquals(3, legs.getAdapter().getItemCount());
        View walk = row(legs, 0);
        assertEquals("Walk", text(walk, R.id.rowLegModeTextView));
        assertEquals("Tenby", text(walk, R.id.rowLegFromTextView));
        // A walking leg has no ticket button and no wheelchair icon, while the rail leg below
        // shows the wheelchair icon.
        assertEquals(View.GONE, walk.findViewById(R.id.rowLegButtonBuyTicket).getVisibility());
        assertEquals(View.GONE, walk.findViewById(R.id.rowLegWheelchairImageView).getVisibility());
        View rail = row(legs, 1);
        assertEquals("Rail", text(rail, R.id.rowLegModeTextView));
        assertEquals("PD - Tenby - Pembroke", text(rail, R.id.rowLegServiceTextView));
        assertEquals("West Wales Rail", text(rail, R.id.rowLegOperatorTextView));
        assertEquals("Tenby Station", text(rail, R.id.rowLegFromTextView));
        assertEquals("Pembroke Station", text(rail, R.id.rowLegToTextView));
        assertEquals("11:00", text(rail, R.id.rowLegDepartingTextView));
        assertEquals("11:22", text(rail, R.id.rowLegArrivingTextView));
        // The rail leg's duration is 11:22 − 11:00, which gives 22 mins.
        assertEquals("22 mins", text(rail, R.id.rowLegDurationTextView));
        assertEquals(View.VISIBLE, rail.findViewById(R.id.rowLegWheelchairImageView).getVisibility());

        // The rail leg's fares dialog lists one fare and is closed with its close button before
        // the next step.
        click(rail.findViewById(R.id.rowLegButtonViewFares));
        assertEquals(List.of("West Wales Rail single - 4.10 GBP"), fares());
        click(fareDialog().requireView().findViewById(R.id.journeyFaresDialogCloseButton));

        // Buy ticket fires a VIEW intent whose query carries the leg's two stops, the departure
        // hour and minute, the date and the time mode. An 11:00 departure gives outHourField=11
        // and an unpadded outMinuteField=0, and the date is written day/month/year without zero
        // padding.
        click(rail.findViewById(R.id.rowLegButtonBuyTicket));
        Intent shop = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("https://shop.example/DataPassedIn.aspx?ori=Tenby+Station&dest=Pembroke+Station&outHourField=11&outMinuteField=0"
                + "&outDate=14/6/2030&override_handoff=MATRIX&jt=Single&noa=1&noc=0&oadInd=Leave%20After", shop.getDataString());

        // the leg's map: its line and its two stops; a stop opens street view there
        click(rail.findViewById(R.id.rowLegButtonViewMap));
        GoogleMap map = map();
        // A leg's map has a first polyline holding just that leg's two stop points, and one marker
        // per stop.
        assertEquals(List.of(new LatLng(51.6731, -4.7067), new LatLng(51.6741, -4.91)), map.getPolylines().get(0).getPoints());
        assertEquals(2, map.getMarkers().size());
        Marker pembroke = map.getMarkers().get(1);
        // Clicking the second marker opens StreetViewFragment at that stop. Its panorama is then
        // read from the inner fragment's private field.
        map.clickMarker(pembroke);
        idle();
        assertTrue(top() instanceof StreetViewFragment);
        StreetViewPanorama panorama = ReflectionHelpers.getField(top().getChildFragmentManager().findFragmentById(R.id.journeyMapStreetView), "panorama");
        assertEquals(new LatLng(51.6741, -4.91), panorama.getPosition());
        assertEquals("Journey details", text(v(R.id.toolbarTitle)));
        // The first back closes street view and the second leaves the leg map, so the legs list
        // with its toolbar map button is on top again.
        click(v(R.id.toolbarBackBtn));
        click(v(R.id.toolbarBackBtn));

        // the toolbar map: every leg's line and stops
        click(v(R.id.toolbarJourneyLegsMapTextView));
        // The whole-journey map has one polyline of four points for the three legs. Stops shared
        // between legs get a single marker, so four markers come back in leg order.
        map = map();
        assertEquals(4, map.getPolylines().get(0).getPoints().size());
        List<LatLng> stops = new ArrayList<>();
        for (Marker m : map.getMarkers()) stops.add(m.getPosition());
        assertEquals(List.of(new LatLng(51.6727, -4.7003), new LatLng(51.6731, -4.7067), new LatLng(51.6741, -4.91),
                new LatLng(51.6757, -4.9158)), stops);
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void planSendsEveryChoiceOfTheForm() throws Exception {
        // The same two ends and time are used as in the signed-in test, but every other form
        // choice is changed before planning.
        openPlanner(false);
        pickPlace(R.id.plannerFromLocationTextView, "Card", "Cardiff");
        pickPlace(R.id.plannerToLocationTextView, "Newp", "Newport");
        setWhen(false, 2030, 6, 14, 8, 0);
        click(v(R.id.plannerSearchByOperatorBtn));
        pickOperator("Gwent", "Gwent Link Buses");
        pickOperator("Dragon", "Dragon Coaches");
        // Back from the operator screen, the planner summarises the choice as a count.
        click(v(R.id.toolbarBackBtn));
        assertEquals("2 operators selected", text(v(R.id.plannerSearchByOperator)));
        click(v(R.id.plannerSearchByOperatorBtn));
        ViewGroup chips = v(R.id.plannerSearchResultContainer);
        assertEquals(2, chips.getChildCount());
        // Tapping a chip removes that operator, leaving only the other one.
        click(chips.getChildAt(1));
        assertEquals(1, chips.getChildCount());
        assertEquals("Gwent Link Buses", text(chips.getChildAt(0)));
        click(v(R.id.toolbarBackBtn));
        assertEquals("1 operators selected", text(v(R.id.plannerSearchByOperator)));
        ((Spinner) v(R.id.plannerTransportModesSpinner)).setSelection(1);
        ((Spinner) v(R.id.plannerMaxChangesSpinner)).setSelection(0);
        ((Spinner) v(R.id.plannerWalkSpeedSpinner)).setSelection(0);
        // Clicking the checkbox turns restricted mobility on.
        click(v(R.id.plannerRestrictedMobilityCheckBox));
        assertTrue(((android.widget.CheckBox) v(R.id.plannerRestrictedMobilityCheckBox)).isChecked());
        RecyclerView list = plan();

        // All request fields are joined into one string so that one assertion shows every value.
        // Spinner index 1 of transport gives bus, index 0 of changes gives 0 and index 0 of walk
        // speed gives slow, and the remaining operator is sent by its code.
        JourneyRequest r = request();
        assertEquals("51.479,-3.178 51.588,-2.995 LeaveAfter bus 0 slow GLB true 750", r.getFromLat() + "," + r.getFromLon() + " "
                + r.getToLat() + "," + r.getToLon() + " " + r.getTimeMode() + " " + r.getTransportMode() + " " + r.getMaxChanges() + " "
                + r.getWalkSpeed() + " " + r.getServicesProviders() + " " + r.getRestrictedMobility() + " " + r.getMaxWalkingDistance());
        assertTrue(r.getDateTime().startsWith("2030-06-14 08:00:"));
        // the server planned with them: direct Gwent Link buses at walking pace "slow"
        assertEquals(5, list.getAdapter().getItemCount());
        // The server's answer with these options differs from the signed-in plan between the same
        // ends.
        assertEquals("08:25 - 09:13", text(row(list, 0), R.id.rowJourneysTimetableTextView));
        assertEquals("48 mins", text(row(list, 0), R.id.rowJourneysDurationTextView));
    }

    @Test
    public void earlierArrivesByTheFirstDepartureAndLaterLeavesAfterTheLast() throws Exception {
        openPlanner(false);
        pickPlace(R.id.plannerFromLocationTextView, "Newp", "Newport");
        pickPlace(R.id.plannerToLocationTextView, "Swan", "Swansea");
        setWhen(false, 2030, 6, 14, 9, 30);
        RecyclerView list = plan();
        // This is the first plan, leaving after the chosen time. Its five departures are an hour
        // apart.
        assertEquals(List.of("10:08 - 12:42", "11:08 - 13:42", "12:08 - 14:42", "13:08 - 15:42", "14:08 - 16:42"), times(list));

        // Later plans again, leaving after the last departure shown: the fifth row left at 14:08,
        // so the new list starts at 14:08.
        replan(list, R.id.journeyBtnLater);
        // After Earlier or Later, the header shows the year-first form of the replanned time, not
        // the day-first form that a plain plan shows.
        assertEquals("Departing 2030-06-14 14:08", text(v(R.id.journeyResultsJourneyDate)));
        assertEquals(List.of("14:08 - 16:42", "15:08 - 17:42", "16:08 - 18:42", "17:08 - 19:42", "18:08 - 20:42"), times(list));

        // Earlier plans again, arriving by the first departure shown, which was 14:08 after Later.
        // The result is five journeys whose last one arrives at 13:42.
        replan(list, R.id.journeyBtnEarlier);
        assertEquals("Arriving 2030-06-14 14:08", text(v(R.id.journeyResultsJourneyDate)));
        assertEquals(List.of("07:08 - 09:42", "08:08 - 10:42", "09:08 - 11:42", "10:08 - 12:42", "11:08 - 13:42"), times(list));
        // the planner's request is again what its form shows: the next plan from it departs at the chosen time
        assertEquals("LeaveAfter", request().getTimeMode());
        assertTrue(request().getDateTime().startsWith("2030-06-14 09:30:"));
        // Back on the planner, planning again shows the form's original departure in the header.
        home.onBackPressed();
        idle();
        plan();
        assertEquals("Departing 14-06-2030 09:30", text(v(R.id.journeyResultsJourneyDate)));
    }

    @Test
    public void faresDialogListsOnlyTheFaresValidFromThatLeg() throws Exception {
        // This journey has four legs. The walking legs at each end have no fares button, and the
        // two middle legs are run by different operators.
        openPlanner(false);
        pickPlace(R.id.plannerFromLocationTextView, "Newp", "Newport");
        pickPlace(R.id.plannerToLocationTextView, "Swan", "Swansea");
        setWhen(false, 2030, 6, 14, 9, 30);
        click(row(plan(), 0).findViewById(R.id.rowJourneysRoot));
        RecyclerView legs = v(R.id.toolbarJourneyLegsRecyclerView);
        assertEquals(4, legs.getAdapter().getItemCount());
        assertEquals(View.GONE, row(legs, 0).findViewById(R.id.rowLegButtonViewFares).getVisibility());
        assertEquals(View.GONE, row(legs, 3).findViewById(R.id.rowLegButtonViewFares).getVisibility());
        assertEquals("Gwent Link Buses", text(row(legs, 1), R.id.rowLegOperatorTextView));
        assertEquals("Dragon Coaches", text(row(legs, 2), R.id.rowLegOperatorTextView));

        click(row(legs, 1).findViewById(R.id.rowLegButtonViewFares));
        // Each bus leg's dialog lists only the fares of that leg's operator.
        assertEquals(List.of("Gwent Link adult single - 3.40 GBP", "Gwent Link day ticket - 5.50 GBP"), fares());
        click(fareDialog().requireView().findViewById(R.id.journeyFaresDialogCloseButton));
        click(row(legs, 2).findViewById(R.id.rowLegButtonViewFares));
        assertEquals(List.of("Dragon Coaches adult single - 7.00 GBP", "Dragon Day Rover - 12.00 GBP"), fares());
        // The action button starts a VIEW intent to a fixed page rather than one built from the
        // fare.
        click(fareDialog().requireView().findViewById(R.id.journeyFaresDialogActionButton));
        assertEquals("https://mytravelpass.gov.wales/en/", shadowOf(home).getNextStartedActivity().getDataString());
    }

    // ------------------------------------------------------------------ helpers

    /** AuthActivity → guest or sign in → HomeActivity → the dashboard's journey planner tile, with its options loaded. */
    private void openPlanner(boolean signIn) throws Exception {
        // Robolectric's setup drives the activity through create, start and resume, so the welcome
        // screen is ready to be clicked.
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        idle();
        if (signIn) {
            click(auth.findViewById(R.id.welcomeSignInTextView));
            ((TextView) auth.findViewById(R.id.signInEmailEditText)).setText("demo@example.com");
            ((TextView) auth.findViewById(R.id.signInPasswordEditText)).setText("Demo1234");
            click(auth.findViewById(R.id.signInBtn));
        } else {
            click(auth.findViewById(R.id.welcomeGuestTextView));
        }
        // AuthActivity starts HomeActivity only after the entry call returns. HomeActivity is then
        // built from that very intent, so it receives the same extras.
        StandInServer.waitFor(() -> shadowOf(auth).peekNextStartedActivity() != null);
        home = Robolectric.buildActivity(HomeActivity.class, shadowOf(auth).getNextStartedActivity()).setup().get();
        if (signIn) {
            // When signed in, the user's preferences reach the repository asynchronously. Waiting
            // for them lets the planner's spinners start from the user's values.
            StandInServer.waitFor(() -> RepositoryFactory.INSTANCE.userRepository(RuntimeEnvironment.getApplication()).getUserPreferences() != null);
        }
        idle();
        click(home.findViewById(R.id.dashboardBtnJourneyPlanner));
        // The spinners get their adapters only once the planner's options have loaded, so no test
        // reads them before this point.
        StandInServer.waitFor(() -> top() instanceof JourneyPlannerFragment
                && ((Spinner) v(R.id.plannerTransportModesSpinner)).getAdapter() != null
                && ((Spinner) v(R.id.plannerMaxChangesSpinner)).getAdapter() != null
                && ((Spinner) v(R.id.plannerWalkSpeedSpinner)).getAdapter() != null);
    }

    /** Opens the address screen from the field, types, waits for the debounced search and taps the place. */
    private void pickPlace(int field, String typed, String place) throws Exception {
        click(v(field));
        // The address screen's search field is now on top. Typing into it starts the search whose
        // results fill the autocomplete popup.
        AutoCompleteTextView search = v(R.id.journeyAddressSearchAutocomplete);
        search.setText(typed);
        // Results arrive only after the debounce and a server round trip, so the test waits until
        // the popup is shown and one row holds the exact place name.
        StandInServer.waitFor(() -> search.isPopupShowing() && rowWith(dropDown(), place) != null);
        click(rowWith(dropDown(), place));
        // Picking a place closes the address screen and hands the name back to the field it was
        // opened from.
        assertTrue(top() instanceof JourneyPlannerFragment);
    }

    private void pickOperator(String typed, String name) throws Exception {
        AutoCompleteTextView search = v(R.id.searchAutoCompleteTextView);
        search.setText(typed);
        // Unlike the address search, the operator search needs its button pressed before
        // suggestions appear.
        click(v(R.id.plannerSearchBtn));
        StandInServer.waitFor(() -> search.isPopupShowing() && rowWith(dropDown(), name) != null);
        ListView list = dropDown();
        View row = rowWith(list, name);
        int position = list.getPositionForView(row);
        // performItemClick calls the list's item click listener with the row's position and id, as
        // a real tap on that row would.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    /** The date row → departing or arriving, the date and time dialogs, done. */
    private void setWhen(boolean arriving, int year, int month, int day, int hour, int minute) {
        click(v(R.id.plannerDateTextView));
        // The label chosen here decides between departing and arriving, and with that between
        // LeaveAfter and ArriveBy.
        click(v(arriving ? R.id.journeyDateArrivingTextView : R.id.journeyDateDepartingTextView));
        click(v(R.id.journeyDateTextView));
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The helper takes months counting from 1, but DatePickerDialog counts from 0, so June
        // given as 6 is passed as 5.
        date.updateDate(year, month - 1, day);
        click(date.getButton(DialogInterface.BUTTON_POSITIVE));
        click(v(R.id.journeyTimeTextView));
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        click(time.getButton(DialogInterface.BUTTON_POSITIVE));
        // Done writes the choice into the request and returns to the planner.
        click(v(R.id.journeyDateBtnDone));
    }

    /** Plan journey, then the results list once the server has answered. */
    private RecyclerView plan() throws Exception {
        click(v(R.id.plannerBtnPlanJourney));
        // The results screen shows either a list with an adapter or the no-results text, so the
        // wait ends on whichever appears first.
        StandInServer.waitFor(() -> top() instanceof JourneyResultsFragment
                && (((RecyclerView) v(R.id.loadingRecyclerView)).getAdapter() != null || v(R.id.journeyNoResultsTextView).getVisibility() == View.VISIBLE));
        return v(R.id.loadingRecyclerView);
    }

    /** Earlier or Later, then the list once the server has answered. */
    private void replan(RecyclerView list, int button) throws Exception {
        // Waiting for both a new adapter and a visible list avoids passing early: a check on
        // visibility alone could succeed before the list hides for the new request.
        RecyclerView.Adapter<?> before = list.getAdapter();
        click(v(button));
        StandInServer.waitFor(() -> list.getAdapter() != before && list.getVisibility() == View.VISIBLE);
    }

    private JourneyRequest request() {
        // The view model is scoped to HomeActivity, so it outlives the fragments that are replaced
        // on top.
        return ViewModelProviders.of(home).get(JourneyViewModel.class).getJourneyPlannerRequest();
    }

    private GoogleMap map() {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) top().getChildFragmentManager().findFragmentById(R.id.journeyMap)).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    private DialogFragment fareDialog() {
        // The fares dialog lives in the top fragment's child manager under the tag Dialog.
        return (DialogFragment) top().getChildFragmentManager().findFragmentByTag("Dialog");
    }

    /** The fares dialog's rows as "description amount currency". */
    private List<String> fares() {
        RecyclerView list = fareDialog().requireView().findViewById(R.id.journeyFaresDialogRecyclerView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View r = row(list, i);
            // Description and amount are joined with no space, so the " - " in the expected
            // strings must come from the row's own views.
            rows.add(text(r, R.id.rowFareDescription) + text(r, R.id.rowFareAmount) + " " + text(r, R.id.rowFareCurrency));
        }
        return rows;
    }

    private List<String> times(RecyclerView list) {
        List<String> times = new ArrayList<>();
        // row() scrolls to each position, so all rows get bound even when they are off screen.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) times.add(text(row(list, i), R.id.rowJourneysTimetableTextView));
        return times;
    }

    private String http(String method, String path) throws Exception {
        // Sends the request without a body and returns the response text.
        return StandInServer.http(method, path, null);
    }

    private Fragment top() {
        // Returns the fragment now in homeContainer; after a replace, that is the newest screen.
        return home.getSupportFragmentManager().findFragmentById(R.id.homeContainer);
    }

    /** A view of the screen on top (hidden screens below keep their views, with the same ids). */
    private <T extends View> T v(int id) {
        // A view that is not on the top screen comes back as null. The cast to T is unchecked, so
        // a wrong type fails only where the caller uses it.
        return top().requireView().findViewById(id);
    }

    private String spinnerText(int id) {
        // This reads the selected row's view, so it needs the spinner to have its adapter set and
        // be laid out.
        return text(((Spinner) v(id)).getSelectedView());
    }

    /** The row of the recent addresses list showing the place, or null. */
    private View recent(String place) {
        RecyclerView list = v(R.id.journeyAddressRecentsRecyclerView);
        // The adapter is checked on every round because the list may not be filled yet. A null
        // adapter ends the loop and the method returns null.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            if (holds(row(list, i), place)) return row(list, i);
        }
        return null;
    }

    private static ListView dropDown() {
        // The most recently shown ListPopupWindow is the autocomplete's suggestion list. Its
        // ListView can be null before it is shown, which rowWith handles.
        return ShadowListPopupWindow.getLatestListPopupWindow().getListView();
    }

    /** The list row (child) showing the text, or null. */
    private static View rowWith(ViewGroup list, String text) {
        // Only direct children are scanned, so only rows already laid out can be found.
        if (list == null) return null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (holds(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        return null;
    }

    private static boolean holds(View view, String text) {
        // This searches the tree depth first for a TextView whose whole text equals the wanted
        // one. contentEquals accepts any CharSequence, so styled text matches too.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (holds(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    private static View row(RecyclerView list, int position) {
        // Scrolling first makes RecyclerView bind a holder for the position. Without it, an
        // off-screen position has no holder and the next line fails.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return text(row.findViewById(id));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static void click(View view) {
        // Every click idles the main looper, so posted work such as fragment transactions and
        // dialogs finishes before the next check.
        view.performClick();
        idle();
    }

    private static void idle() {
        // This runs only tasks already due on the main looper. Network replies still need
        // StandInServer.waitFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ------------------------------------------------------------------ more rules

    @Test
    public void todayAndTomorrowKeepTheChosenTime() throws Exception {
        openPlanner(false);
        // Adding 12 modulo 24 picks the hour half a day away, for example 15 gives 3. It always
        // differs from the clock's hour, so a button that reset the time to now would show up.
        int hour = (java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY) + 12) % 24;   // never the clock's
        SimpleDateFormat day = new SimpleDateFormat("dd-MM-yyyy");
        click(v(R.id.plannerDateTextView));
        click(v(R.id.journeyTimeTextView));
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, 5);
        click(time.getButton(DialogInterface.BUTTON_POSITIVE));
        // Tomorrow must change only the date and keep the chosen time.
        click(v(R.id.journeyDateBtnTomorrow));
        click(v(R.id.journeyDateBtnDone));
        assertEquals(String.format("Departing %s %02d:05", day.format(new Date(System.currentTimeMillis() + 86400000)), hour), text(v(R.id.plannerDateTextView)));
        click(v(R.id.plannerDateTextView));
        click(v(R.id.journeyDateBtnToday));
        click(v(R.id.journeyDateBtnDone));
        // Today likewise keeps the chosen hour and :05 while moving the date back.
        assertEquals(String.format("Departing %s %02d:05", day.format(new Date()), hour), text(v(R.id.plannerDateTextView)));
    }

    @Test
    public void earlierAndLaterWaitForAJourneyAndLegRowsShowTheirOwnMode() throws Exception {
        // When no journeys are found, Earlier and Later have no journey to take a time from, so
        // pressing them leaves the header at the chosen departure.
        openPlanner(false);
        pickPlace(R.id.plannerFromLocationTextView, "Card", "Cardiff");
        pickPlace(R.id.plannerToLocationTextView, "Swan", "Swansea");
        setWhen(false, 2030, 6, 14, 23, 30);
        plan();
        click(v(R.id.journeyBtnEarlier));
        click(v(R.id.journeyBtnLater));
        assertEquals("Departing 14-06-2030 23:30", text(v(R.id.journeyResultsJourneyDate)));

        // Back on the planner, a new pair of ends is planned in the same session.
        home.onBackPressed();
        idle();
        pickPlace(R.id.plannerFromLocationTextView, "Tenb", "Tenby");
        pickPlace(R.id.plannerToLocationTextView, "Pemb", "Pembroke");
        setWhen(false, 2030, 6, 14, 10, 0);
        click(row(plan(), 0).findViewById(R.id.rowJourneysRoot));
        // a row that showed the rail leg is recycled for the walk
        RecyclerView legs = v(R.id.toolbarJourneyLegsRecyclerView);
        // One holder of view type 0 is bound to position 1, the rail leg, and then to position 0,
        // the walk, as recycling would do. The walk's mode text and icon must replace the rail's.
        RecyclerView.Adapter adapter = legs.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(legs, 0);
        adapter.bindViewHolder(holder, 1);
        adapter.bindViewHolder(holder, 0);
        assertEquals("Walk", text(holder.itemView, R.id.rowLegModeTextView));
        android.widget.ImageView icon = holder.itemView.findViewById(R.id.rowLegModeImageView);
        // getCreatedFromResId names the resource the drawable was loaded from, which identifies
        // the icon shown.
        assertEquals(R.drawable.ic_directions_walk_kt, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
