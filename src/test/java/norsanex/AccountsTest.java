/*
 * Drives the app's sign-in, sign-up, home and account screens the way a user would, against
 * StandInServer, which is reset before and after every test. Each test builds activities with
 * Robolectric, uses click, type and select on views found by id, and settles the main looper after
 * each step. Network answers arrive asynchronously, so results are awaited with
 * StandInServer.waitFor on a condition: a toast text, a started activity, a filled adapter or a
 * LiveData value. Screen changes are followed by taking the next started intent and building that
 * activity. Some checks read repository LiveData fields by reflection.
 */
package norsanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory;
import com.pelvodex.activity.R;
import com.pelvodex.activity.StandInServer;
import com.pelvodex.globals.OldMyApp;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.stream.Stream;
import norsanex.domain.account.AccountFragment;
import norsanex.domain.authentication.AuthActivity;
import norsanex.domain.authentication.CreateAccountFragment;
import norsanex.domain.authentication.ResetPasswordWebViewActivity;
import norsanex.domain.authentication.SignInFragment;
import norsanex.domain.authentication.SignUpRequest;
import norsanex.domain.authentication.UserRepository;
import norsanex.domain.authentication.WelcomeFragment;
import norsanex.domain.favourites.FavouriteBusStopsFragment;
import norsanex.domain.favourites.FavouritesHomeFragment;
import norsanex.domain.home.DashboardFragment;
import norsanex.domain.home.HomeActivity;
import norsanex.model.UserPreferences;
import norsanex.util.MyApp;
import norsanex.util.PrefsManager;
import norsanex.util.db.RepositoryFactory;
import norsanex.util.view.AppViewUtils;
import norsanex.util.web.Api;
import norsanex.util.web.ApiHandler;
import norsanex.util.web.ApiResult;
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

/** The Kotlin part's accounts, home and language, from AuthActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * Static because JUnit creates a new instance for each test, so the counter keeps rising
     * across tests and every address built from it in this run is different.
     */
    private static int users;
    private Application app;

    @Before
    @After // and leaves none behind for the next test class in this JVM
    public void freshInstall() throws Exception {
        // The application is fetched after the reset so each test works with the current one.
        StandInServer.freshInstall();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void guestContinuesToTheDashboardWithBottomNavigation() throws Exception {
        // A fresh install is a guest, so AuthActivity opens on the welcome fragment rather than
        // forwarding to home.
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        assertTrue(top(auth, R.id.authFragmentsContainer) instanceof WelcomeFragment);
        assertEquals(auth.getString(R.string.welcome__guest), text(auth, R.id.welcomeGuestTextView));
        click(auth, R.id.welcomeGuestTextView);
        // Checked before follow, because follow takes the started intent away from the shadow.
        assertTrue(auth.isFinishing());
        HomeActivity home = follow(auth, HomeActivity.class);
        assertTrue(top(home, R.id.homeContainer) instanceof DashboardFragment);
        assertTrue(home.findViewById(R.id.dashboardBtnJourneyPlanner).isShown());
        BottomNavigationView nav = home.findViewById(R.id.homeBottomNavigationView);
        assertTrue(nav.isShown());
        // Four items: the profile, twitter and feedback items used below plus one other.
        assertEquals(4, nav.getMenu().size());
        // a guest's profile tab asks to sign in first; OK leads back to AuthActivity
        nav.setSelectedItemId(R.id.bottom_navigation_profile);
        settle();
        // The cast fails if the last dialog shown is not an appcompat AlertDialog, so the guest
        // alert must be that kind.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.sign_in__guest_alert_message), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(home.isFinishing());
        follow(home, AuthActivity.class);
    }

    @Test
    public void welcomeLanguageToggleSwapsToWelshAndRecreates() throws Exception {
        // The controller is kept so that after the toggle recreates the activity, controller.get()
        // returns the new instance, which the next assertion tells apart from the old one.
        ActivityController<AuthActivity> controller = Robolectric.buildActivity(AuthActivity.class).setup();
        AuthActivity english = controller.get();
        assertEquals("Cymraeg", text(english, R.id.companyToolbarToggleLanguageTextView));
        UserRepository before = RepositoryFactory.INSTANCE.userRepository(app);
        click(english, R.id.companyToolbarToggleLanguageTextView);
        AuthActivity welsh = controller.get();
        assertNotSame(english, welsh);
        // The repository factory hands out a new user repository after the swap, so requests made
        // later are built with the new language.
        assertNotSame(before, RepositoryFactory.INSTANCE.userRepository(app));
        assertEquals(2, MyApp.prefs.getLangId());
        assertEquals("English", text(welsh, R.id.companyToolbarToggleLanguageTextView));
        assertEquals("Parhau fel gwestai", text(welsh, R.id.welcomeGuestTextView));
        // later requests carry lang_id 2: the languages lookup comes back in Welsh
        click(welsh, R.id.welcomeCreateAccountTextView);
        Spinner languages = welsh.findViewById(R.id.createAccountLanguagesSpinner);
        // The spinner has no adapter until the languages lookup answers over the network.
        StandInServer.waitFor(() -> languages.getAdapter() != null);
        assertEquals("Saesneg", row(languages, 1));
    }

    @Test
    public void signInRejectsAWrongPasswordOffersTheResetPageAndOpensHome() throws Exception {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        click(auth, R.id.welcomeSignInTextView);
        assertTrue(top(auth, R.id.authFragmentsContainer) instanceof SignInFragment);
        type(auth, R.id.signInEmailEditText, "demo@example.com");
        type(auth, R.id.signInPasswordEditText, "wrong");
        click(auth, R.id.signInBtn);
        // A wrong password must leave the stored token blank, so the app still counts the user as
        // a guest.
        awaitToast(R.string.sign_in__incorrect_credentials);
        assertTrue(MyApp.prefs.isGuestUser());

        click(auth, R.id.signInClickHereTextView);
        ResetPasswordWebViewActivity reset = follow(auth, ResetPasswordWebViewActivity.class);
        WebView page = reset.findViewById(R.id.inAppBrowserWebView);
        // start() returns the server's base URL, which the expected page address is built on.
        assertEquals(StandInServer.start() + "password/?app=2", shadowOf(page).getLastLoadedUrl());
        assertEquals(reset.getString(R.string.sign_in__reset_password_title), text(reset, R.id.toolbarTitle));
        // The shadow WebView loads nothing, so page loads are simulated by calling the client's
        // onPageFinished by hand: the form address keeps the activity open, and a load of the bare
        // base URL closes it and shows the sent-email toast.
        shadowOf(page).getWebViewClient().onPageFinished(page, StandInServer.start() + "password/?app=2");
        assertFalse(reset.isFinishing());
        shadowOf(page).getWebViewClient().onPageFinished(page, StandInServer.start());
        assertTrue(reset.isFinishing());
        awaitToast(R.string.sign_in__reset_password_email_sent);

        // The sign-in fragment on auth still holds the email typed earlier, so only the password
        // is typed again.
        type(auth, R.id.signInPasswordEditText, "Demo1234");
        click(auth, R.id.signInBtn);
        // peek rather than get, so the intent is still there for follow.
        StandInServer.waitFor(() -> shadowOf(auth).peekNextStartedActivity() != null);
        assertFalse(MyApp.prefs.isGuestUser());
        assertTrue(auth.isFinishing());
        follow(auth, HomeActivity.class);
    }

    @Test
    public void createAccountValidatesMapsServerErrorsAndSignsIn() throws Exception {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        click(auth, R.id.welcomeCreateAccountTextView);
        assertTrue(top(auth, R.id.authFragmentsContainer) instanceof CreateAccountFragment);
        // The two arrays run in step: spinners[i] must show hints[i] as its first row.
        int[] spinners = {R.id.createAccountLanguagesSpinner, R.id.createAccountRegionSpinner, R.id.createAccountAgeSpinner, R.id.createAccountGenderSpinner};
        int[] hints = {R.string.create_account__language, R.string.create_account__region_hint, R.string.create_account__age_hint, R.string.create_account__gender_hint};
        for (int i = 0; i < spinners.length; i++) {
            Spinner s = auth.findViewById(spinners[i]);
            // More than one row means the lookup answered: row 0 is the hint and the options
            // follow it.
            StandInServer.waitFor(() -> s.getAdapter() != null && s.getAdapter().getCount() > 1);
            assertEquals(auth.getString(hints[i]), row(s, 0));
        }
        View details = auth.findViewById(R.id.createAccountNewsLettersDetailsContainer);
        assertEquals(View.GONE, details.getVisibility());
        // Choosing row 1 of the newsletters spinner is what reveals the details container.
        select(auth, R.id.createAccountEmailNewsLettersSpinner, 1);
        assertEquals(View.VISIBLE, details.getVisibility());

        // Each submit shows only the first failed check, so the order of fixes below follows the
        // order the form checks them: first name, email format, language, region.
        click(auth, R.id.createAccountSubmitTextView);
        awaitToast(R.string.create_account__error_blank_first_name);
        type(auth, R.id.createAccountFirstNameEditText, "Megan");
        type(auth, R.id.createAccountLastNameEditText, "Evans");
        type(auth, R.id.createAccountPasswordEditText, "Secret12");
        type(auth, R.id.createAccountEmailEditText, "megan@");
        click(auth, R.id.createAccountSubmitTextView);
        awaitToast(R.string.create_account__error_invalid_email);
        type(auth, R.id.createAccountEmailEditText, "demo@example.com");
        click(auth, R.id.createAccountSubmitTextView);
        awaitToast(R.string.create_account__error_select_language);
        select(auth, R.id.createAccountLanguagesSpinner, 2);
        click(auth, R.id.createAccountSubmitTextView);
        awaitToast(R.string.create_account__error_region_required);
        select(auth, R.id.createAccountRegionSpinner, 1);
        select(auth, R.id.createAccountAgeSpinner, 1);
        select(auth, R.id.createAccountGenderSpinner, 1);

        click(auth, R.id.createAccountSubmitTextView);
        awaitToast(R.string.create_account__error_email_already_in_use);
        type(auth, R.id.createAccountEmailEditText, "megan" + (++users) + "@example.com");
        type(auth, R.id.createAccountMobileEditText, "123");
        click(auth, R.id.createAccountSubmitTextView);
        awaitToast(R.string.alert_sign_up_phone_number_incorrect);
        type(auth, R.id.createAccountMobileEditText, "07700900456");
        click(auth, R.id.createAccountSubmitTextView);
        StandInServer.waitFor(() -> shadowOf(auth).peekNextStartedActivity() != null);
        assertFalse(MyApp.prefs.isGuestUser());
        follow(auth, HomeActivity.class);
    }

    @Test
    public void homePreloadsTheUserShowsTheBannerAndNavigates() throws Exception {
        // Signs in as the existing account, whose name and preferences are asserted below.
        HomeActivity home = signIn("demo@example.com", "Demo1234");
        UserRepository user = RepositoryFactory.INSTANCE.userRepository(app);
        // Home preloads the signed-in user and their preferences after it opens, so both start out
        // null.
        StandInServer.waitFor(() -> user.getLoggedUserData() != null && user.getUserPreferences() != null);
        assertEquals("Dewi", user.getLoggedUserData().getFirstName());
        assertEquals("average", user.getUserPreferences().getWalkSpeed());
        Object favourites = RepositoryFactory.INSTANCE.favouritesRepository(app), lookups = RepositoryFactory.INSTANCE.lookUpsRepository(app);
        // The repositories' cached LiveData are private fields, read through value(); both
        // favourites lists must reach status 1 and the languages list must be set.
        StandInServer.waitFor(() -> ((ApiResult<?>) value(favourites, "favouriteJourneysLiveData")).getStatus() == 1
                && ((ApiResult<?>) value(favourites, "favouriteBusStopsLiveData")).getStatus() == 1 && value(lookups, "languagesLiveData") != null);
        StandInServer.waitFor(() -> home.findViewById(R.id.dashboardBanner).isShown());
        assertEquals("Engineering works", text(home, R.id.bannerTitle));

        BottomNavigationView nav = home.findViewById(R.id.homeBottomNavigationView);
        // The twitter and feedback items open a web page inside homeContainer; loadedUrl reads the
        // last address its WebView was asked to load.
        nav.setSelectedItemId(R.id.bottom_navigation_twitter);
        settle();
        assertEquals(StandInServer.start() + "exampletransit", loadedUrl(home));
        assertEquals(home.getString(R.string.home__bottom_menu_twitter), text(home, R.id.toolbarTitle));
        nav.setSelectedItemId(R.id.bottom_navigation_feedback);
        settle();
        assertEquals(StandInServer.start() + "mobile-content/feedback/", loadedUrl(home));
        nav.setSelectedItemId(R.id.bottom_navigation_profile);
        settle();
        assertTrue(top(home, R.id.homeContainer) instanceof AccountFragment);
    }

    @Test
    public void accountEditsProfilePasswordAndPreferencesThenSignsOut() throws Exception {
        // A new account is used because this test changes the name, password and preferences.
        String email = newUser();
        HomeActivity home = signIn(email, "Start123");
        UserRepository user = RepositoryFactory.INSTANCE.userRepository(app);
        StandInServer.waitFor(() -> user.getLoggedUserData() != null && user.getUserPreferences() != null);
        BottomNavigationView nav = home.findViewById(R.id.homeBottomNavigationView);
        nav.setSelectedItemId(R.id.bottom_navigation_profile);
        settle();

        click(home, R.id.accountProfileTextView);
        assertEquals("Rhys", text(home, R.id.accountEditFirstNameEditText));
        assertEquals(email, text(home, R.id.accountEditEmailEditText));
        type(home, R.id.accountEditLastNameEditText, "Price");
        click(home, R.id.accountEditBtnSubmit);
        awaitToast(R.string.account__user_data_updated);
        // The repository's cached user already has the new last name once the toast shows.
        assertEquals("Price", user.getLoggedUserData().getLastName());
        back(home);

        click(home, R.id.accountPasswordTextView);
        type(home, R.id.accountPasswordEditText, "Newpass99");
        type(home, R.id.accountConfirmPasswordEditText, "Newpass98");
        click(home, R.id.accountPasswordBtnSubmit);
        awaitToast(R.string.account__passwords_dont_match);
        type(home, R.id.accountConfirmPasswordEditText, "Newpass99");
        click(home, R.id.accountPasswordBtnSubmit);
        awaitToast(R.string.account__user_data_updated);
        // Signs in again through the repository, not the screen, to prove the server now accepts
        // the new password.
        MutableLiveData<? extends ApiResult<?>> login = user.signIn(email, "Newpass99");
        StandInServer.waitFor(() -> login.getValue().getStatus() == 1);
        back(home);

        click(home, R.id.accountPreferencesTextView);
        // Two values per option list: one from home's preload and one from opening this screen,
        // after which the spinners have their options.
        awaitLookups(2);
        assertEquals("750", text(home, R.id.accountPreferencesMaxWalkDistanceEditText));
        select(home, R.id.accountPreferencesMaxChangesSpinner, 1);
        select(home, R.id.accountPreferencesWalkSpeedSpinner, 2);
        select(home, R.id.accountPreferencesTransportModesSpinner, 1);
        // 1200 replaces the 750 the screen showed a moment before.
        type(home, R.id.accountPreferencesMaxWalkDistanceEditText, "1200");
        view(home, R.id.accountPreferencesViewTimetablesCheckBox).performClick();
        click(home, R.id.accountPreferencesBtnSubmit);
        awaitToast(R.string.account__user_data_updated);
        back(home);
        // read back from the server, then shown the same
        MutableLiveData<ApiResult<UserPreferences>> saved = user.fetchUserPreferences();
        StandInServer.waitFor(() -> saved.getValue() != null);
        click(home, R.id.accountPreferencesTextView);
        awaitLookups(3);
        assertEquals("1200", text(home, R.id.accountPreferencesMaxWalkDistanceEditText));
        assertEquals(1, ((Spinner) home.findViewById(R.id.accountPreferencesMaxChangesSpinner)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) home.findViewById(R.id.accountPreferencesWalkSpeedSpinner)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) home.findViewById(R.id.accountPreferencesTransportModesSpinner)).getSelectedItemPosition());
        assertTrue(((android.widget.CheckBox) home.findViewById(R.id.accountPreferencesViewTimetablesCheckBox)).isChecked());
        back(home);

        click(home, R.id.accountFavouritesTextView);
        assertTrue(top(home, R.id.homeContainer) instanceof FavouritesHomeFragment);
        back(home);
        // Signing out clears the token, so the app counts the user as a guest again and home
        // finishes and starts AuthActivity.
        click(home, R.id.accountSignOutTextView);
        assertTrue(MyApp.prefs.isGuestUser());
        assertTrue(home.isFinishing());
        follow(home, AuthActivity.class);
    }

    @Test
    public void oldFavouriteStopsAreMigratedOnceAfterSignIn() throws Exception {
        // Saves two stops in the old part's storage before any sign-in, so there is something to
        // migrate.
        OldMyApp.Fav(51.5888, -2.9977, "Newport Bus Station", "UKWales:5390NPA10001", app, true, "Kingsway");
        OldMyApp.Fav(51.4787, -3.1766, "Cardiff Central Bus Station", "UKWales:5710AWA10001", app, true, "Wood Street");
        HomeActivity home = signIn(newUser(), "Start123");
        // The migration flag is set as soon as home is open after sign-in.
        assertTrue(MyApp.prefs.isFavouritesMigrationDone());
        click(home, R.id.dashboardBtnFavourites);
        click(home, R.id.favouritesBtnBusStops);
        Fragment list = top(home, R.id.homeContainer);
        assertTrue(list instanceof FavouriteBusStopsFragment);
        StandInServer.waitFor(() -> screen(list.requireView()).contains("Cardiff Central Bus Station"));
        assertTrue(screen(list.requireView()).contains("Newport Bus Station"));

        // a stop saved by the old part later is not posted again: the migration ran once
        OldMyApp.Fav(51.4811, -3.1692, "Queen Street Station", "UKWales:5710AWA10207", app, true, "Station Terrace");
        // The user is still signed in, so a new AuthActivity forwards straight to HomeActivity,
        // which follow builds.
        home = follow(Robolectric.buildActivity(AuthActivity.class).setup().get(), HomeActivity.class);
        click(home, R.id.dashboardBtnFavourites);
        click(home, R.id.favouritesBtnBusStops);
        Fragment again = top(home, R.id.homeContainer);
        StandInServer.waitFor(() -> screen(again.requireView()).contains("Cardiff Central Bus Station"));
        // Cardiff Central shows the list has loaded, so the missing Queen Street stop means it was
        // not posted.
        assertFalse(screen(again.requireView()).contains("Queen Street Station"));
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void signUpErrorsMapToTheirMessages() throws Exception {
        // Calls sign-up through the repository, not the form, so only the mapping of the server's
        // answer to a message is tested.
        UserRepository repo = RepositoryFactory.INSTANCE.userRepository(app);
        // the phone check wins over a taken email; a taken email alone; anything else is a server error
        assertEquals(R.string.alert_sign_up_phone_number_incorrect, signUpError(repo, "demo@example.com", "123", "Secret12"));
        // Upper case in the address still counts as the taken email.
        assertEquals(R.string.create_account__error_email_already_in_use, signUpError(repo, "DEMO@example.com", null, "Secret12"));
        // A fresh address with a three-letter password is neither case, so it maps to the generic
        // server error.
        assertEquals(R.string.alert_server_error, signUpError(repo, "short" + (++users) + "@example.com", null, "abc"));
    }

    @Test
    public void onlyABlankTokenIsAGuestAndASignedInUserSkipsTheWelcome() throws Exception {
        PrefsManager prefs = MyApp.prefs;
        assertTrue(prefs.isGuestUser());
        // A token of spaces only is still treated as blank, so the user stays a guest.
        prefs.setAuthToken("   ");
        assertTrue(prefs.isGuestUser());
        prefs.setAuthToken("token");
        assertFalse(prefs.isGuestUser());
        // With a token set, AuthActivity finishes during setup without inflating its fragment
        // container and starts HomeActivity.
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        assertTrue(auth.isFinishing());
        assertNull(auth.findViewById(R.id.authFragmentsContainer));
        assertEquals(HomeActivity.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void languageSwapTogglesEnglishAndWelshAndAnythingElseBecomesEnglish() {
        PrefsManager prefs = MyApp.prefs;
        // From a fresh install the id is 1, so one swap gives 2 with locale "cy", and a second
        // gives 1 again.
        prefs.swapLanguage();
        assertEquals(2, prefs.getLangId());
        assertEquals("cy", prefs.getLocale());
        assertFalse(prefs.isEnglishLocale());
        // updateBaseContextLocale returns a context for the stored locale, so its strings follow
        // the swap.
        assertEquals("Parhau fel gwestai", AppViewUtils.INSTANCE.updateBaseContextLocale(app).getString(R.string.welcome__guest));
        prefs.swapLanguage();
        assertEquals(1, prefs.getLangId());
        assertEquals("Continue as guest", AppViewUtils.INSTANCE.updateBaseContextLocale(app).getString(R.string.welcome__guest));
        // An id that is neither 1 nor 2 swaps to 1, as for 7 here.
        prefs.setLangId(7);
        prefs.swapLanguage();
        assertEquals(1, prefs.getLangId());
    }

    // ---------------------------------------------------------------- helpers

    /** Signs in from the welcome screen as a user does and opens HomeActivity. */
    private HomeActivity signIn(String email, String password) throws Exception {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        click(auth, R.id.welcomeSignInTextView);
        type(auth, R.id.signInEmailEditText, email);
        type(auth, R.id.signInPasswordEditText, password);
        click(auth, R.id.signInBtn);
        StandInServer.waitFor(() -> shadowOf(auth).peekNextStartedActivity() != null);
        return follow(auth, HomeActivity.class);
    }

    /** A new account on the stand-in server, so edits don't touch the shared demo user. */
    private String newUser() throws Exception {
        SignUpRequest request = new SignUpRequest();
        request.setFirstName("Rhys");
        request.setLastName("Morgan");
        request.setPassword("Start123");
        request.setEmail("rhys" + (++users) + "@example.com");
        MutableLiveData<? extends ApiResult<?>> result = RepositoryFactory.INSTANCE.userRepository(app).signUp(request);
        StandInServer.waitFor(() -> result.getValue().getStatus() == 1);
        return request.getEmail();
    }

    /** Waits for the answers to the spinners' option lookups: each request, the home screen's preload included, sets them once. */
    private void awaitLookups(int requests) throws InterruptedException {
        Object lookups = RepositoryFactory.INSTANCE.lookUpsRepository(app);
        StandInServer.waitFor(() -> Stream.of("maxChangeOptionsLiveData", "walkSpeedOptionsLiveData", "transportModeLiveData")
                .allMatch(f -> (int) ReflectionHelpers.getField(ReflectionHelpers.getField(lookups, f), "mVersion") + 1 >= requests));
    }

    /** What the home screen's preload left in a repository's cached LiveData. */
    private static Object value(Object repository, String field) {
        return ((LiveData<?>) ReflectionHelpers.getField(repository, field)).getValue();
    }

    /**
     * Waits for status -1 and returns the error message, which the callers compare with string
     * resource ids.
     */
    private static int signUpError(UserRepository repo, String email, String phone, String password) throws Exception {
        SignUpRequest request = new SignUpRequest();
        request.setFirstName("Ifan");
        request.setLastName("Hughes");
        request.setPassword(password);
        request.setEmail(email);
        request.setTelephoneNumber(phone);
        MutableLiveData<? extends ApiResult<?>> result = repo.signUp(request);
        StandInServer.waitFor(() -> result.getValue().getStatus() == -1);
        return result.getValue().getErrorMessage();
    }

    /**
     * Takes the next started intent from the shadow, so a second follow from the same activity
     * needs a new start; it fails when none was started or the class differs.
     */
    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, next).setup().get();
        settle();
        return activity;
    }

    /**
     * Null when the container holds no fragment.
     */
    private static Fragment top(FragmentActivity activity, int container) {
        return activity.getSupportFragmentManager().findFragmentById(container);
    }

    /**
     * Only for a page shown inside homeContainer; the fragment on top there must have the in-app
     * browser WebView.
     */
    private static String loadedUrl(FragmentActivity activity) {
        return shadowOf((WebView) top(activity, R.id.homeContainer).requireView().findViewById(R.id.inAppBrowserWebView)).getLastLoadedUrl();
    }

    /** The view with this id in the fragment on top (hidden fragments keep theirs), else in the activity. */
    private static View view(Activity activity, int id) {
        // Fragments are looked up only in homeContainer; for other activities, or when that
        // container has no fragment with a view or the id is not in it, the whole window is
        // searched, and null comes back if neither has the id.
        Fragment top = activity instanceof FragmentActivity ? top((FragmentActivity) activity, R.id.homeContainer) : null;
        View v = top != null && top.getView() != null ? top.requireView().findViewById(id) : null;
        return v != null ? v : activity.findViewById(id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        // performClick returns false when no click listener is set, so the assert catches a view
        // that is not wired.
        assertTrue(view(activity, id).performClick());
        settle();
    }

    /**
     * Sets the text without settling; the click that follows settles.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) view(activity, id)).setText(text);
    }

    private static void select(Activity activity, int id, int position) {
        ((Spinner) view(activity, id)).setSelection(position);
        // Settles so whatever the selection posts to the main looper runs before the next step.
        settle();
    }

    private static void back(FragmentActivity activity) {
        // Pops the fragment back stack at once, as a back press in the home container would.
        activity.getSupportFragmentManager().popBackStackImmediate();
        settle();
    }

    private static void awaitToast(int id) throws InterruptedException {
        String expected = RuntimeEnvironment.getApplication().getString(id);
        // String.valueOf turns a missing toast into "null" rather than failing; the reset
        // afterwards stops the next wait from matching this toast again.
        StandInServer.waitFor(() -> expected.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        ShadowToast.reset();
    }

    /** Runs what is due on the main looper, layout passes included. */
    private static void settle() {
        // 100 ms of simulated time only, so delays longer than that are still pending afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The row a spinner shows for this position. */
    private static String row(Spinner s, int position) {
        // A null convertView makes the adapter build a new row; the row must be a TextView.
        return ((TextView) s.getAdapter().getView(position, null, s)).getText().toString();
    }

    private static String screen(View v) {
        // Settles first so pending list updates are drawn before the texts are read.
        settle();
        return texts(v);
    }

    private static String texts(View v) {
        StringBuilder out = new StringBuilder();
        // isShown is false when the view or any ancestor is not visible, so hidden rows add
        // nothing.
        if (v.isShown() && v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(texts(((ViewGroup) v).getChildAt(i)));
        return out.toString();
    }

    // ----------------------------------------------------------------

    @Test
    public void resetPasswordPageBackStepsThroughItsHistoryBeforeClosing() throws Exception {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        click(auth, R.id.welcomeSignInTextView);
        click(auth, R.id.signInClickHereTextView);
        ResetPasswordWebViewActivity reset = follow(auth, ResetPasswordWebViewActivity.class);
        WebView page = reset.findViewById(R.id.inAppBrowserWebView);
        // the user followed a link on the page: back returns to the form and is taken, so the page stays open
        shadowOf(page).pushEntryToHistory(StandInServer.start() + "password/?app=2");
        shadowOf(page).pushEntryToHistory(StandInServer.start() + "password/help");
        // View keeps its key listener in a private ListenerInfo and has no getter, so the listener
        // the screen set on the WebView is read by reflection.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(page, "mListenerInfo"), "mOnKeyListener");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back takes the page one step back and is consumed.
        assertTrue(keys.onKey(page, KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        // no history left: back goes on to the activity, which closes the page
        assertFalse(keys.onKey(page, KeyEvent.KEYCODE_BACK, back));
        // a sign-in screen already gone from its activity has no context: nothing is started
        ResetPasswordWebViewActivity.Companion.start(null, "Reset password", StandInServer.start() + "password/?app=2");
    }

    @Test
    public void preferencesSubmittedBeforeTheirOptionsArriveKeepTheStoredChoices() throws Exception {
        // A new account, so the stored preferences are known: walk speed "average" and 750 metres,
        // as asserted at the end.
        HomeActivity home = signIn(newUser(), "Start123");
        ((BottomNavigationView) home.findViewById(R.id.homeBottomNavigationView)).setSelectedItemId(R.id.bottom_navigation_profile);
        settle();
        RepositoryFactory.INSTANCE.clearCache();   // as after a language change: the option lists are asked for again
        // performClick without settle, and only the pending fragment transaction is run, so the
        // lookup answers are not delivered and the spinners still have no adapter when the form is
        // submitted.
        assertTrue(view(home, R.id.accountPreferencesTextView).performClick());
        home.getSupportFragmentManager().executePendingTransactions();
        assertNull(((Spinner) view(home, R.id.accountPreferencesMaxChangesSpinner)).getAdapter());
        // Submitting now must send the stored values for the fields whose options are missing,
        // which the refetch below confirms.
        click(home, R.id.accountPreferencesBtnSubmit);
        awaitToast(R.string.account__user_data_updated);
        MutableLiveData<ApiResult<UserPreferences>> saved = RepositoryFactory.INSTANCE.userRepository(app).fetchUserPreferences();
        StandInServer.waitFor(() -> saved.getValue() != null);
        assertEquals("average", saved.getValue().getData().getWalkSpeed());
        assertEquals(750, (int) saved.getValue().getData().getMaxWalkDistanceInMetres());
    }

    @Test
    public void signUpThatCannotReachTheServerEndsInAnError() throws Exception {
        int closed;
        // Port 0 asks for a free port; the socket is closed on leaving the block, so the address
        // built from it has no listener and requests to it fail to connect.
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        // An ApiHandler of its own aimed at that port, so the shared one stays pointed at
        // StandInServer.
        ApiHandler offline = new ApiHandler(app);
        offline.setApi(new Retrofit.Builder().baseUrl("http://127.0.0.1:" + closed + "/").addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(CoroutineCallAdapterFactory.create()).build().create(Api.class));
        // A connection failure must end in the generic server error, like the answer with a
        // three-letter password above.
        assertEquals(R.string.alert_server_error, signUpError(new UserRepository(offline, MyApp.prefs), "ifan@example.com", null, "Secret12"));
    }
}
