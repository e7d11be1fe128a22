/*
 * Builds the home dashboard: six tiles and a toolbar language toggle, each wired in onViewCreated
 * to a handler that pushes a fragment into HomeActivity through addFragmentToHomeActivity. The
 * web-backed tiles pick an ENG or CY URL from MyApp.prefs.isEnglishLocale at click time, so the
 * same tile follows the current language. The banner comes from the LiveData that HomeActivity
 * exposes, so it only appears when this fragment is hosted by HomeActivity. Toggling the language
 * clears the repository cache, swaps the stored language and recreates the activity, which
 * rebuilds this screen.
 */
package norsanex.domain.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment

import com.pelvodex.activity.R
import com.pelvodex.http.SilverRailApi

import norsanex.domain.SurveyDialog
import norsanex.domain.authentication.AuthActivity
import norsanex.domain.busstops.BusStopsFragment
import norsanex.domain.favourites.FavouritesHomeFragment
import norsanex.domain.journeyplanner.JourneyPlannerFragment
import norsanex.util.MyApp
import norsanex.util.db.RepositoryFactory
import norsanex.util.extensions.addFragmentToHomeActivity
import norsanex.util.extensions.makeGone
import norsanex.util.extensions.makeVisible
import norsanex.util.view.AppViewUtils
import norsanex.util.view.BannerView
import norsanex.util.web.ApiResult

class DashboardFragment : Fragment() {

    /**
     * Each feature has an ENG and a CY URL; the timetable pair is not private, so code outside
     * this class can reuse it.
     */
    companion object {
        private const val URL_DISRUPTIONS_CY = "https://cy.transit.example/problemau/?app=1"
        private const val URL_DISRUPTIONS_ENG = "https://www.transit.example/disruptions/?app=1"

        private const val URL_FLIGHTS_CY = "https://cy.transit.example/cardiff-airport-flights/?app=1"
        private const val URL_FLIGHTS_ENG = "https://www.transit.example/cardiff-airport-flights/?app=1"

        const val URL_TIMETABLES_CY = "https://cy.transit.example/amserlenni/?app=1"
        const val URL_TIMETABLES_ENG = "https://www.transit.example/timetables/?app=1"
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_dashboard, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Toolbar
        requireView().findViewById<AppCompatTextView>(R.id.companyToolbarToggleLanguageTextView).setOnClickListener { changeLanguage() }

        // Buttons
        requireView().findViewById<RelativeLayout>(R.id.dashboardBtnJourneyPlanner).setOnClickListener { startJourneyPlanner() }
        requireView().findViewById<RelativeLayout>(R.id.dashboardBtnTimetables).setOnClickListener { startTimetables() }
        requireView().findViewById<RelativeLayout>(R.id.dashboardBtnBusStopFinder).setOnClickListener { startBusStopFinder() }
        requireView().findViewById<RelativeLayout>(R.id.dashboardBtnDisruptions).setOnClickListener { startDisruptions() }
        requireView().findViewById<RelativeLayout>(R.id.dashboardBtnFavourites).setOnClickListener { startFavourites() }
        requireView().findViewById<RelativeLayout>(R.id.dashboardBtnFlights).setOnClickListener { startFlights() }

        // These run after the listeners are set and look up views with requireView, which only
        // works once the view exists, as it does here.
        setChangeLanguageLabel()
        checkBanner()
    }

    /**
     * If the host is not HomeActivity, or its bannerLiveData has not been assigned yet, the safe
     * calls skip observing and the banner keeps its layout's default visibility. Otherwise every
     * emission decides again: a successful result holding, say, three banners shows only the first
     * one, while a failure, null data or an empty list hides the view.
     */
    private fun checkBanner() {
        val activity = (activity as? HomeActivity)
        activity?.bannerLiveData?.observe(this) {

            // Status 1 is a successful response; show the first banner if any
            if (it.status == ApiResult.STATUS_SUCCESS && it!=null && it.data!=null && it.data.isNotEmpty())
            {
                requireView().findViewById<BannerView>(R.id.dashboardBanner).makeVisible()
                requireView().findViewById<BannerView>(R.id.dashboardBanner).setBannerModel(it.data[0])
            }
            else
                requireView().findViewById<BannerView>(R.id.dashboardBanner).makeGone()
        }


    }


    /**
     * The toggle names the language the user would switch to: under the English locale it shows
     * the Cymraeg label, otherwise the English one.
     */
    private fun setChangeLanguageLabel() {
        if (MyApp.prefs.isEnglishLocale) {
            requireView().findViewById<AppCompatTextView>(R.id.companyToolbarToggleLanguageTextView).setText(R.string.text__language_cymraeg)
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.companyToolbarToggleLanguageTextView).setText(R.string.text__language_english)
        }
    }


    private fun startJourneyPlanner() = addFragmentToHomeActivity(this, JourneyPlannerFragment())

    /**
     * Unlike the disruptions and flights tiles, the timetable URL is passed as is, without
     * SilverRailApi.serverUrl, to a TimetablesWebViewFragment.
     */
    private fun startTimetables() {
        val url = if (MyApp.prefs.isEnglishLocale) URL_TIMETABLES_ENG else URL_TIMETABLES_CY
        val title = getString(R.string.dashboard__timetable)
        addFragmentToHomeActivity(this, TimetablesWebViewFragment.newInstance(url, title, false))
    }

    private fun startBusStopFinder() = addFragmentToHomeActivity(this, BusStopsFragment())
    private fun startDisruptions() {
        val url = if (MyApp.prefs.isEnglishLocale) URL_DISRUPTIONS_ENG else URL_DISRUPTIONS_CY
        val title = getString(R.string.dashboard__disruptions)
        addFragmentToHomeActivity(this, WebViewFragment.newInstance(SilverRailApi.serverUrl(url), title))
    }

    /**
     * Guests get an alert instead of favourites; its callback finishes the home activity and opens
     * AuthActivity, so the user leaves the dashboard to sign in.
     */
    private fun startFavourites() {
        if (MyApp.prefs.isGuestUser) {
            AppViewUtils.showGuestUserAlert(requireActivity()) { _, _ ->
                activity?.finish()
                AuthActivity.start(requireActivity())
            }
        } else {
            addFragmentToHomeActivity(this, FavouritesHomeFragment())
        }
    }

    private fun startFlights() {
        val url = if (MyApp.prefs.isEnglishLocale) URL_FLIGHTS_ENG else URL_FLIGHTS_CY
        val title = getString(R.string.dashboard__flights)
        addFragmentToHomeActivity(this, WebViewFragment.newInstance(SilverRailApi.serverUrl(url), title))
    }


    /**
     * Order matters: the cache is cleared and the preference swapped before recreate, so the
     * rebuilt activity and this fragment's setChangeLanguageLabel read the new language.
     */
    private fun changeLanguage() {
        RepositoryFactory.clearCache()
        MyApp.prefs.swapLanguage()
        activity?.recreate()
    }

    /**
     * The flag is stored right after show, so the dialog appears at most once for as long as the
     * preference persists.
     */
    private fun checkSurvey() {
        if (MyApp.prefs.wasSurveyDisplayed.not()) {
            SurveyDialog().show(childFragmentManager, "Dialog")
            MyApp.prefs.wasSurveyDisplayed = true
        }
    }
}
