/*
 * Shows the user's saved favourite journeys in a refreshable list and turns a tapped favourite
 * into a journey plan. When the view is created, the fragment attaches the activity-scoped
 * FavouritesViewModel, wires the back button and pull-to-refresh, and fetches the favourites. Each
 * fetch's LiveData status switches the list between its loading, list and empty states. A tapped
 * item becomes a JourneyRequest built from stored coordinates and user preferences; the
 * coordinates are refined by geocoding off the main thread before the results screen opens.
 * Deleting an item removes it from one list object, which the view model and the adapter share.
 */
package norsanex.domain.favourites

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.pelvodex.activity.R

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import norsanex.domain.journeyplanner.JourneyRequest
import norsanex.domain.journeyplanner.JourneyResultsFragment
import norsanex.model.Address
import norsanex.util.extensions.addFragmentToHomeActivity
import norsanex.util.view.AppViewUtils
import norsanex.util.view.LoadingRecyclerView
import norsanex.util.web.ApiResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FavouriteJourneysFragment : Fragment(), OnFavouriteItemClickListener {
    lateinit var viewModel: FavouritesViewModel
    /**
     * Stays null until a fetch returns a non-empty list, so taps made before then find no item and
     * do nothing.
     */
    private var journeysAdapter: FavouriteJourneysAdapter? = null
    private var locationFromFetched: Boolean = false
    private var locationToFetched: Boolean = false

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_favourite_journeys, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view model is scoped to the host activity, not this fragment, so its lists and
        // preferences outlive this view; activity!! throws if the fragment is detached.
        viewModel = ViewModelProviders.of(activity!!).get(FavouritesViewModel::class.java)
        // Registering the view model as an observer lets it receive this fragment's lifecycle
        // events.
        lifecycle.addObserver(viewModel)

        requireView().findViewById<AppCompatImageView>(R.id.toolbarBackBtn).setOnClickListener { activity?.onBackPressed() }

        requireView().findViewById<AppCompatTextView>(R.id.toolbarTitle).setText(R.string.favourites__journeys_title)

        // The refresh listener is set up before the first fetch, so a pull during loading reruns
        // the same request.
        initViews()

        getFavouriteJourneys()
    }

    private fun initViews() {
        requireView().findViewById<LoadingRecyclerView>(R.id.favouriteJourneysLoadingRecyclerView).setOnRefreshListener(object : LoadingRecyclerView.MyRefreshListener {
            override fun refreshScreenContent() {
                getFavouriteJourneys()
            }
        })
    }

    /************************************
     * OnFavouriteItemClickListener implementation
     */

    override fun onViewClick(position: Int) {
        val fav = journeysAdapter?.getItem(position)
        if (null != fav) {
            requestJourneyPlannerFromFavourite(fav)
        }
    }

    private fun requestJourneyPlannerFromFavourite(fav: FavouriteJourney) {
        // The dialog stays up through geocoding and is hidden only in the main-thread block that
        // opens the results.
        AppViewUtils.showProgressDialog(activity as Context)
        val request = JourneyRequest()
        // The request coordinates start as the favourite's stored values, so they stay in place if
        // geocoding finds nothing.
        request.addressFrom = Address(fav.from, fav.fromLat, fav.fromLng)
        request.addressTo = Address(fav.to, fav.toLat, fav.toLng)
        request.fromLat = request.addressFrom?.latitude
        request.fromLon = request.addressFrom?.longitude
        request.toLat = request.addressTo?.latitude
        request.toLon = request.addressTo?.longitude
        request.timeMode = "LeaveAfter"
        request.dateCalendar = Calendar.getInstance()
        // Locale.UK fixes the digits and separators of the timestamp, whatever the device locale.
        request.dateTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(Calendar.getInstance().time)
        val userPreferences = viewModel.userPreferences
        // When no preferences are loaded, the text fields become empty strings and the walking
        // distance becomes 750 metres.
        request.maxChanges = userPreferences?.maxChanges ?: ""
        request.walkSpeed = userPreferences?.walkSpeed ?: ""
        request.transportMode = userPreferences?.transportModes ?: ""
        request.maxWalkingDistance = userPreferences?.maxWalkDistanceInMetres ?: 750
        request.restrictedMobility = false

        // geocodeAddressBlocking blocks its thread, so both lookups run in sequence on the Default
        // dispatcher instead of the main thread.
        CoroutineScope(Dispatchers.Default).launch {
            // Refine the stored coordinates by geocoding the first part of each address
            fav.from?.split(",")?.get(0)?.let {
                if (it.isNotBlank()) {
                    // Only the first geocoded match (index 0) is used. An empty result, or a
                    // failed lookup such as no connection, leaves the stored coordinates unchanged.
                    (try { viewModel.geocodeAddressBlocking(it) } catch (e: Exception) { emptyList<Address>() }).forEachIndexed { index, address ->
                        if (index == 0) {
                            request.fromLat = address.latitude
                            request.fromLon = address.longitude
                        }
                    }
                }
            }

            // The destination works like the origin: for "12 High Street, Town" only "12 High
            // Street" is geocoded, and a null or blank first part skips the lookup.
            fav.to?.split(",")?.get(0)?.let {
                if (it.isNotBlank()) {
                    (try { viewModel.geocodeAddressBlocking(it) } catch (e: Exception) { emptyList<Address>() }).forEachIndexed { index, address ->
                        if (index == 0) {
                            request.toLat = address.latitude
                            request.toLon = address.longitude
                        }
                    }
                }
            }

            // View work must return to the main thread; the dialog is hidden before the results
            // fragment is added.
            CoroutineScope(Dispatchers.Main).launch {
                AppViewUtils.hideProgressDialog()
                addFragmentToHomeActivity(this@FavouriteJourneysFragment, JourneyResultsFragment.newInstance(request, false, true))
            }
        }
    }

    override fun onEditAlertsClick(position: Int) {
        // The alerts editor takes a BaseFavouriteModel converted from the journey, not the journey
        // itself.
        journeysAdapter?.getItem(position)?.let {
            val favouriteModel = BaseFavouriteModel.fromFavouriteJourney(it)
            addFragmentToHomeActivity(this, FavouritesEditAlertsFragment.newInstance(favouriteModel))
        }
    }

    override fun onDeleteClick(position: Int) {
        // An id of 0 stands for no item, so a missing item or a zero id skips the server delete.
        val journeyId = journeysAdapter?.getItem(position)?.id ?: 0
        if (journeyId != 0) {
            viewModel.deleteFavouriteJourney(journeyId)?.observe(this, Observer { result ->
                when (result.status) {
                    ApiResult.STATUS_SUCCESS -> {
                        // The entry is found by id rather than by position; i is -1 when the list
                        // is null or no longer holds that id, and then nothing is removed.
                        val i = viewModel.favouriteJourneys?.indexOfLast {
                            it.id == journeyId
                        } ?: -1
                        AppViewUtils.hideProgressDialog()
                        if (i != -1) {
                            // The adapter holds the same list object, so removing the entry here
                            // also removes it from the list the adapter shows;
                            // notifyDataSetChanged then rebinds every row.
                            viewModel.favouriteJourneys?.removeAt(i)
                            journeysAdapter?.notifyDataSetChanged()
                            // Deleting the last entry switches the list to the empty message.
                            if (viewModel.favouriteJourneys.isNullOrEmpty()) displayNoJourneysAlert()
                        }
                    }

                    ApiResult.STATUS_LOADING -> {
                        AppViewUtils.showProgressDialog(activity!!)
                    }

                    ApiResult.STATUS_ERROR -> {
                        AppViewUtils.hideProgressDialog()
                    }
                }
            })
        }
    }

    /************************************
     * Other methods
     */

    private fun getFavouriteJourneys() {
        // If the fetch returns null, no observer is attached and the list stays in its current
        // state.
        viewModel.fetchFavouriteJourneys()?.observe(this, Observer { result ->
            when (result.status) {
                ApiResult.STATUS_LOADING -> {
                    requireView().findViewById<LoadingRecyclerView>(R.id.favouriteJourneysLoadingRecyclerView).startLoading()
                }

                ApiResult.STATUS_SUCCESS -> {
                    // The cast is unchecked. A null or empty result shows the empty message and
                    // leaves the previous adapter and view model list untouched.
                    val favourites = result.data as MutableList<FavouriteJourney>?
                    if (!favourites.isNullOrEmpty()) {
                        // The same list is handed to the view model and to the new adapter, which
                        // is what lets delete update both at once.
                        viewModel.favouriteJourneys = favourites
                        journeysAdapter = FavouriteJourneysAdapter(favourites, this)
                        requireView().findViewById<LoadingRecyclerView>(R.id.favouriteJourneysLoadingRecyclerView).setAdapter(journeysAdapter!!)

                    } else {
                        displayNoJourneysAlert()
                    }
                }

                ApiResult.STATUS_ERROR -> {
                    // A failed fetch shows the same message as having no favourites.
                    displayNoJourneysAlert()
                }
            }
        })
    }

    private fun displayNoJourneysAlert() {
        requireView().findViewById<LoadingRecyclerView>(R.id.favouriteJourneysLoadingRecyclerView).showNoDataView(R.string.favourites__no_journeys)
    }
}
