/*
 * Shows the user's favourite bus stops in a LoadingRecyclerView, using a FavouritesViewModel
 * shared at activity scope. onViewCreated gets the view model, sets up the toolbar and
 * pull-to-refresh, then fetches, so viewModel is set before any fetch or click uses it. Each fetch
 * observes an ApiResult stream through its loading, success and error states. On success the list
 * is stored in the view model and also handed to a new adapter, whose row callbacks (view, edit
 * alerts, delete) come back here with an adapter position. A successful delete removes the entry
 * from that shared list in place and refreshes the adapter.
 */
package norsanex.domain.favourites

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

import norsanex.domain.busstops.BusStopTimetableFragment
import norsanex.util.extensions.addFragmentToHomeActivity
import norsanex.util.view.AppViewUtils
import norsanex.util.view.LoadingRecyclerView
import norsanex.util.web.ApiResult

class FavouriteBusStopsFragment : Fragment(), OnFavouriteItemClickListener {

    companion object {
        const val TAG = "FavouriteBusStopsFragment"

        fun newInstance(): FavouriteBusStopsFragment {
            return FavouriteBusStopsFragment()
        }
    }

    /**
     * Stays null until the first successful fetch that returns at least one stop, so the click
     * handlers do nothing before then.
     */
    private var adapter: FavouriteBusStopsAdapter? = null
    private lateinit var viewModel: FavouritesViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_favourite_bus_stops, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the activity, so the favouriteBusStops list lives in the instance that every
        // fragment asking this activity for the view model receives.
        viewModel = ViewModelProviders.of(activity!!).get(FavouritesViewModel::class.java)
        lifecycle.addObserver(viewModel)

        //Toolbar Setup
        requireView().findViewById<AppCompatImageView>(R.id.toolbarBackBtn).setOnClickListener { this@FavouriteBusStopsFragment.activity?.onBackPressed() }
        requireView().findViewById<AppCompatTextView>(R.id.toolbarTitle).setText(R.string.favourites__bus_stops_title)

        initViews()

        // Runs each time the view is created, including on return to this fragment, so the list is
        // always reloaded rather than restored.
        getFavouriteBusStops()
    }

    private fun initViews() {
        requireView().findViewById<LoadingRecyclerView>(R.id.favouriteBusStopsLoadingRecyclerView)
            .setOnRefreshListener(object : LoadingRecyclerView.MyRefreshListener {
                override fun refreshScreenContent() {
                    // Pull-to-refresh repeats the initial fetch; on success it replaces the
                    // adapter with one built on the new list.
                    getFavouriteBusStops()
                }
            })
    }

    override fun onViewClick(position: Int) {
        // Returns quietly when there is no adapter yet or no item at this position.
        val favouriteBusStop = adapter?.getItem(position) ?: return
        // A missing data or reference value becomes an empty string, so the timetable screen
        // always gets non-null text.
        val atcoCode = (if (favouriteBusStop?.data != null) favouriteBusStop.data else "") ?: ""
        val stopName = (if (favouriteBusStop?.reference != null) favouriteBusStop.reference else "") ?: ""
        addFragmentToHomeActivity(
            this,
            BusStopTimetableFragment.newInstance(atcoCode, 0.0, 0.0, stopName, true)
        )
    }

    override fun onEditAlertsClick(position: Int) {
        val favouriteBusStop = adapter?.getItem(position)
        favouriteBusStop?.let {
            val baseFavouriteModel = BaseFavouriteModel.fromFavouriteBusStop(it)
            addFragmentToHomeActivity(this@FavouriteBusStopsFragment, FavouritesEditAlertsFragment.newInstance(baseFavouriteModel))
        }
    }

    override fun onDeleteClick(position: Int) {
        val favouriteBusStop = adapter?.getItem(position)
        val id = favouriteBusStop?.id ?: 0
        // An id of 0 means the stop has no id, so no delete request is sent.
        if (id != 0) {
            viewModel.deleteFavouriteBusStop(id)?.observe(this, Observer { result ->
                when(result.status) {
                    // loading
                    ApiResult.STATUS_LOADING -> {
                        AppViewUtils.showProgressDialog(activity!!)
                    }
                    // success
                    ApiResult.STATUS_SUCCESS -> {
                        // -1 means "not found"; the loop keeps the last index whose id matches,
                        // e.g. ids [4, 7, 9] deleting 7 gives 1 and leaves [4, 9].
                        var removeIndex: Int? = -1
                        viewModel.favouriteBusStops?.forEachIndexed { index, it ->
                            if (it.id == id) removeIndex = index
                        }
                        // The dialog is hidden whether or not a matching entry was found.
                        AppViewUtils.hideProgressDialog()
                        if (removeIndex != -1) {
                            viewModel.favouriteBusStops?.removeAt(removeIndex!!)
                            // This list is the one handed to the adapter when it was built, so
                            // notifyDataSetChanged redraws the rows from the shortened list.
                            adapter?.notifyDataSetChanged()
                            // Removing the last stop switches the screen to the no-data view.
                            if (viewModel.favouriteBusStops.isNullOrEmpty()) displayNoBusStopsAlert()
                        }
                    }
                    // error
                    ApiResult.STATUS_ERROR -> {
                        AppViewUtils.hideProgressDialog()
                    }
                }
            })
        }
    }

    private fun getFavouriteBusStops() {
        viewModel.fetchFavouriteBusStops()?.observe(this, Observer { result ->
            when (result.status) {
                // loading
                ApiResult.STATUS_LOADING -> {
                    requireView().findViewById<LoadingRecyclerView>(R.id.favouriteBusStopsLoadingRecyclerView)
                        .startLoading()
                }
                // success
                ApiResult.STATUS_SUCCESS -> {
                    // A null or empty result shows the no-data view and leaves the previous
                    // adapter and view-model list as they were.
                    val busStops = result.data as MutableList<FavouriteBusStop>?
                    if (busStops == null || busStops.isEmpty()) {
                        displayNoBusStopsAlert()
                    } else {
                        viewModel.favouriteBusStops = busStops
                        val recyclerView = requireView().findViewById<LoadingRecyclerView>(R.id.favouriteBusStopsLoadingRecyclerView)
                        adapter = FavouriteBusStopsAdapter(busStops, this@FavouriteBusStopsFragment)
                        recyclerView.setAdapter(adapter!!)
                    }
                }
                // error
                ApiResult.STATUS_ERROR -> {
                    // A failed fetch shows the same no-data view as having no favourites.
                    displayNoBusStopsAlert()
                }
            }
        })
    }

    private fun displayNoBusStopsAlert() {
        requireView().findViewById<LoadingRecyclerView>(R.id.favouriteBusStopsLoadingRecyclerView)
            .showNoDataView(R.string.favourites__no_journeys)
    }
}
