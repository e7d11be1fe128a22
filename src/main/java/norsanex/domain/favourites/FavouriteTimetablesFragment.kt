/*
 * Shows the user's favourite timetables in a refreshable list and handles each row's view,
 * edit-alerts and delete actions. onViewCreated gets the activity-scoped FavouritesViewModel, sets
 * up the toolbar and pull-to-refresh, and then starts a fetch whose LiveData drives the loading,
 * empty and list states. A successful fetch puts the same mutable list in the view model and in a
 * new adapter, so the delete path only has to remove from the view model's list and notify the
 * adapter. The view and edit-alerts actions open a web timetable page or the alerts editor through
 * addFragmentToHomeActivity.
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
import norsanex.domain.home.TimetablesWebViewFragment
import norsanex.util.MyApp
import norsanex.util.extensions.addFragmentToHomeActivity
import norsanex.util.view.AppViewUtils
import norsanex.util.view.LoadingRecyclerView
import norsanex.util.web.ApiResult

class FavouriteTimetablesFragment : Fragment(), OnFavouriteItemClickListener {

    private lateinit var viewModel: FavouritesViewModel
    private lateinit var adapter: FavouriteTimetablesAdapter

    companion object {

        const val TAG = "FavouriteTimetablesFragment"

        fun newInstance() = FavouriteTimetablesFragment()
    }

    // ========= Lifecycle ========= //

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_favourite_timetables, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scoped to the activity, so this instance and its favouriteTimetables are shared with
        // other fragments of that activity. It must be assigned before getFavouriteTimetables runs
        // below.
        viewModel = ViewModelProviders.of(activity!!).get(FavouritesViewModel::class.java)
        lifecycle.addObserver(viewModel)

        val toolbarBackBtn = requireView().findViewById<AppCompatImageView>(R.id.toolbarBackBtn)
        toolbarBackBtn.setOnClickListener { activity?.onBackPressed() }

        val toolbarTitle = requireView().findViewById<AppCompatTextView>(R.id.toolbarTitle)
        toolbarTitle.setText(R.string.favourites__timetables_title)

        initViews()
        getFavouriteTimetables()
    }

    // ========= Init views / data ========= //

    private fun initViews() {
        val favouriteTimetablesLoadingRecyclerView: LoadingRecyclerView =
            requireView().findViewById(R.id.favouriteTimetablesLoadingRecyclerView)

        // A pull-to-refresh re-runs the whole fetch, which builds a fresh adapter when it
        // succeeds.
        favouriteTimetablesLoadingRecyclerView.setOnRefreshListener(object :
            LoadingRecyclerView.MyRefreshListener {
            override fun refreshScreenContent() {
                getFavouriteTimetables()
            }
        })
    }

    // ========= OnFavouriteItemClickListener ========= //

    override fun onViewClick(position: Int) {
        // getItem returns null for a stale position, so a tap on a row that is being re-laid out
        // does nothing.
        val favouriteTimetable = adapter.getItem(position) ?: return

        // The base page depends on the app locale. Route code, timetable key and direction are
        // then appended as query parameters so the page opens that one timetable.
        val urlSB = StringBuilder(
            if (MyApp.prefs.isEnglishLocale) {
                "https://www.timetable-info.example/timetables/?app=1"
            } else {
                "https://cy.timetable-info.example/amserlenni/?app=1"
            }
        )

        urlSB.append("&routeNum=${favouriteTimetable.routeCode}")
            .append("&timetable_key=${favouriteTimetable.timetableKey}")
            .append("&direction_id=${favouriteTimetable.direction}")

        val url = urlSB.toString()
        val timetablesTitle = getString(R.string.dashboard__timetable)

        addFragmentToHomeActivity(this, TimetablesWebViewFragment.newInstance(url, timetablesTitle, true))
    }

    override fun onEditAlertsClick(position: Int) {
        val favouriteTimetable = adapter.getItem(position) ?: return
        val favouriteModel = BaseFavouriteModel.fromFavouriteTimeTable(favouriteTimetable)

        addFragmentToHomeActivity(this, FavouritesEditAlertsFragment.newInstance(favouriteModel))
    }

    override fun onDeleteClick(position: Int) {
        val favouriteTimetable = adapter.getItem(position) ?: return

        // A missing id becomes 0, and 0 counts as no id, so no delete request is sent for such an
        // entry.
        val favouriteId = favouriteTimetable.id ?: 0
        if (favouriteId != 0) {
            viewModel.deleteFavouriteTimetable(favouriteId)
                ?.observe(this, Observer {
                    // status: -1 failed, 0 in progress, 1 done
                    when (it.status) {
                        ApiResult.STATUS_ERROR -> AppViewUtils.hideProgressDialog()
                        ApiResult.STATUS_LOADING -> AppViewUtils.showProgressDialog(activity!!)
                        ApiResult.STATUS_SUCCESS -> {
                            // The entry is found again by id instead of by the tapped position,
                            // because the list may change while the request runs. For example,
                            // with ids [4, 7, 9], deleting 7 gives index 1 and leaves [4, 9]. The
                            // value -1 covers a null list or an id that is already gone.
                            val index = viewModel.favouriteTimetables?.indexOfLast {
                                it.id == favouriteId
                            } ?: -1

                            AppViewUtils.hideProgressDialog()

                            if (index != -1) {
                                viewModel.favouriteTimetables?.removeAt(index)
                                // This works because the adapter holds this same list object,
                                // which was assigned alongside the view model's list on a
                                // successful fetch.
                                adapter.notifyDataSetChanged()
                            }
                        }
                        else -> {}
                    }
                })
        }
    }

    // ========= API calls ========= //

    private fun getFavouriteTimetables() {
        viewModel.fetchFavouriteTimetables()
            ?.observe(this, Observer {
                // status: -1 failed, 0 in progress, 1 done
                when (it.status) {
                    ApiResult.STATUS_ERROR -> displayNoTimetables()

                    ApiResult.STATUS_LOADING -> {
                        requireView().findViewById<LoadingRecyclerView>(R.id.favouriteTimetablesLoadingRecyclerView)
                            .startLoading()
                    }

                    ApiResult.STATUS_SUCCESS -> {
                        // Null or empty data shows the no-timetables message instead of the list.
                        val favouriteTimetables = it.data as MutableList<FavouriteTimetable>?

                        if (favouriteTimetables == null || favouriteTimetables.isEmpty()) {
                            displayNoTimetables()
                        } else {
                            viewModel.favouriteTimetables = favouriteTimetables

                            // A new adapter is built on each successful fetch, so a refresh
                            // replaces the rows instead of merging with them.
                            adapter = FavouriteTimetablesAdapter(favouriteTimetables, this)
                            val favouriteTimetableRV: LoadingRecyclerView =
                                requireView().findViewById(R.id.favouriteTimetablesLoadingRecyclerView)
                            favouriteTimetableRV.setAdapter(adapter)
                        }
                    }

                    else -> {}
                }
            })
    }

    private fun displayNoTimetables() {
        val favouriteTimetablesLoadingRecyclerView: LoadingRecyclerView =
            requireView().findViewById(R.id.favouriteTimetablesLoadingRecyclerView)

        favouriteTimetablesLoadingRecyclerView.showNoDataView(R.string.favourites__no_timetables)
    }
}
