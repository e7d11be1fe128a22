/*
 * Hosts the home screen: onCreate installs DashboardFragment in homeContainer, wires the bottom
 * navigation and starts background loading through HomeViewModel. The bottom bar swaps content
 * fragments or web pages into the same container via addFragmentToHomeActivity, and sends guests
 * to AuthActivity when they pick the profile. bannerLiveData is the channel shared with
 * DashboardFragment, which observes it; it stays null until the end of onCreate.
 */
package norsanex.domain.home

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.pelvodex.activity.R
import com.pelvodex.http.SilverRailApi

import norsanex.domain.account.AccountFragment
import norsanex.domain.authentication.AuthActivity
import norsanex.model.BannerApiModel
import norsanex.util.MyApp
import norsanex.util.extensions.addFragmentToHomeActivity
import norsanex.util.extensions.getColorCompat
import norsanex.util.view.AppViewUtils
import norsanex.util.web.ApiResult

class HomeActivity : AppCompatActivity(), BottomNavigationView.OnNavigationItemSelectedListener {

    companion object {
        fun start(context: Context) = context.startActivity(Intent(context, HomeActivity::class.java))
    }

    /**
     * Only this class can assign it; it holds the view model's banner LiveData from the end of
     * onCreate on.
     */
    var bannerLiveData : MutableLiveData<ApiResult<List<BannerApiModel>>>? = null
        private set
    private lateinit var viewModel: HomeViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        viewModel = ViewModelProviders.of(this).get(HomeViewModel::class.java)
        lifecycle.addObserver(viewModel)

        // commitAllowingStateLoss schedules the transaction instead of running it at once, so the
        // dashboard's view, and its banner observer, come after the rest of onCreate has assigned
        // bannerLiveData.
        supportFragmentManager.beginTransaction().replace(R.id.homeContainer, DashboardFragment()).commitAllowingStateLoss()

        findViewById<BottomNavigationView>(R.id.homeBottomNavigationView).setOnNavigationItemSelectedListener(this)
        findViewById<BottomNavigationView>(R.id.homeBottomNavigationView).setOnNavigationItemSelectedListener(this)
        // The checked state is listed first because a ColorStateList uses the first matching
        // entry; the negated attribute matches items that are not checked.
        val states = arrayOf(
                intArrayOf(android.R.attr.state_checked),
                intArrayOf(-android.R.attr.state_checked) // Unchecked Menu Items.
        )
        val colors = intArrayOf(
                getColorCompat(R.color.bottom_navigation_icon_checked),
                getColorCompat(R.color.bottom_navigation_icon_unchecked)
        )
        val list = ColorStateList(states, colors)
        findViewById<BottomNavigationView>(R.id.homeBottomNavigationView).itemIconTintList = list



        // Preload lookups, plus user data for signed-in users
        viewModel.preloadLookupsData()
        // Lookups load for everyone; user data and the favourite bus stop migration run only for
        // signed-in users, and the migration only until its flag is set.
        if (MyApp.prefs.isGuestUser.not()) {
            viewModel.preloadUserData()
            if (MyApp.prefs.isFavouritesMigrationDone.not()) {
                viewModel.performFavouriteBusStopsMigrations()
            }
        }
        bannerLiveData = viewModel.fetchBannerApi()
    }

    /**
     * The base context goes through updateBaseContextLocale, so the activity's resources use the
     * locale it chooses; each recreate after a language toggle passes through here again.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppViewUtils.updateBaseContextLocale(newBase))
    }

    /**
     * Returning true marks the tapped item as selected; unknown ids return false and leave the
     * selection unchanged.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.bottom_navigation_home -> displayHomeScreen()
            R.id.bottom_navigation_twitter -> displayTwitterPage()
            R.id.bottom_navigation_feedback -> displayFeedbackPage()
            R.id.bottom_navigation_profile -> displayProfile()
            else -> false
        }
    }

    /**
     * A new DashboardFragment is added on each tap rather than reusing the one installed in
     * onCreate.
     */
    private fun displayHomeScreen(): Boolean {
        addFragmentToHomeActivity(this, DashboardFragment())
        return true
    }

    private fun displayTwitterPage(): Boolean {
        val title = getString(R.string.home__bottom_menu_twitter)
        addFragmentToHomeActivity(this, WebViewFragment.newInstance(SilverRailApi.serverUrl("https://twitter.com/exampletransit"), title))
        return true
    }

    private fun displayFeedbackPage(): Boolean {
        val title = getString(R.string.home__bottom_menu_feedback)
        addFragmentToHomeActivity(this, WebViewFragment.newInstance(SilverRailApi.serverUrl("https://www.transit.example/mobile-content/feedback/"), title))
        return true
    }

    /**
     * This always returns true, so the profile item shows as selected even when a guest only sees
     * the sign-in alert.
     */
    private fun displayProfile(): Boolean {
        if (MyApp.prefs.isGuestUser) {
            AppViewUtils.showGuestUserAlert(this) { _, _ ->
                finish()
                AuthActivity.start(this)
            }
        } else {
            addFragmentToHomeActivity(this, AccountFragment())
        }
        return true
    }

}
