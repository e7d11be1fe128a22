/*
 * Shows one bus stop's upcoming trips and offers street view, journey planning and marking the
 * stop as a favourite. newInstance packs the stop's uid, title, favourite flag and coordinates
 * into the arguments, and onCreate reads them back into fields. onViewCreated then gets the
 * activity-scoped BusStopViewModel before it loads the timetable and wires up the buttons.
 * Timetable and favourite requests each return LiveData of ApiResult, observed here with branches
 * for loading, success and error. The coordinate fields are shared state: the arguments seed them,
 * each successful timetable response overwrites them with the stop position, and the street view
 * and journey planner buttons read them.
 */
package norsanex.domain.busstops

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.pelvodex.activity.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import norsanex.domain.authentication.AuthActivity
import norsanex.domain.busstops.model.BusStopTimetableAdapter
import norsanex.domain.journeyplanner.JourneyPlannerFragment
import norsanex.domain.journeyplanner.StreetViewFragment
import norsanex.model.Address
import norsanex.util.MyApp
import norsanex.util.extensions.addFragmentToHomeActivity
import norsanex.util.extensions.toast
import norsanex.util.view.AppViewUtils
import norsanex.util.view.LoadingRecyclerView
import norsanex.util.web.ApiResult

/**
 * Displays the timetable of a bus stop in a RecyclerView and provides action buttons
 * like street view, plan journey and favourite.
 */
class BusStopTimetableFragment : Fragment() {
    /**
     * Each of these getters looks its view up again on every access and dereferences view with !!,
     * so they may only be used while the fragment's view exists.
     */
    private val toolbarBusStopsTimetableBackBtn get() = view!!.findViewById<View>(R.id.toolbarBusStopsTimetableBackBtn)
    private val toolbarBusStopsTimetableTitle get() = view!!.findViewById<TextView>(R.id.toolbarBusStopsTimetableTitle)
    private val toolbarBusStopsTimetableFavourite get() = view!!.findViewById<View>(R.id.toolbarBusStopsTimetableFavourite)
    private val busStopsTimetableLastUpdatedTextView get() = view!!.findViewById<TextView>(R.id.busStopsTimetableLastUpdatedTextView)
    private val busStopsTimetableLoadingRecyclerView get() = view!!.findViewById<LoadingRecyclerView>(R.id.busStopsTimetableLoadingRecyclerView)
    private val busStopsTimetableStreetViewTextView get() = view!!.findViewById<View>(R.id.busStopsTimetableStreetViewTextView)
    private val busStopsTimetablePlanJourney get() = view!!.findViewById<View>(R.id.busStopsTimetablePlanJourney)
    /**
     * Assigned in onViewCreated; the timetable load and the favourite click both read it, so
     * calling either earlier throws.
     */
    private lateinit var viewModel: BusStopViewModel

    /**
     * Defaults used when no arguments were supplied: an empty uid and title, and not a favourite.
     */
    private var busStopUid = ""
    private var busStopTitle = ""
    private var busStopIsFavourite = false
    /**
     * Nullable so that a stop position which fails to parse can clear them; the street view button
     * does nothing while either is null.
     */
    private var latitude: Double? = null
    private var longitude: Double? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        busStopUid = arguments?.getString(EXTRAS_KEY_BUS_STOP_UID) ?: ""
        busStopTitle = arguments?.getString(EXTRAS_KEY_BUS_STOP_TITLE) ?: ""
        busStopIsFavourite = arguments?.getBoolean(EXTRAS_KEY_BUS_STOP_IS_FAVOURITE) ?: false
        // getDouble gives 0.0 for a missing key, so these are null only when arguments itself is
        // null.
        latitude = arguments?.getDouble(EXTRAS_KEY_LATITUDE)
        longitude = arguments?.getDouble(EXTRAS_KEY_LONGITUDE)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_bus_stop_timetable, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the activity, so fragments of the same activity share one BusStopViewModel; it
        // must be set before getBustStopTimetables, which uses it.
        viewModel = ViewModelProviders.of(activity!!).get(BusStopViewModel::class.java)
        lifecycle.addObserver(viewModel)
        getBustStopTimetables()
        initViews()
    }

    private fun initViews() {
        toolbarBusStopsTimetableBackBtn.setOnClickListener { activity?.onBackPressed() }

        // Keeps the text before the first comma, e.g. "Main Street, Town" becomes "Main Street"; a
        // blank title falls back to the generic details string. The same short title goes to
        // street view, the journey planner and the favourite request.
        val titleShort =
            if (busStopTitle.isNotBlank()) busStopTitle.split(",")[0]
            else getString(R.string.bus_stop__bus_stop_details)
        toolbarBusStopsTimetableTitle.text = titleShort
        setLastUpdateTime()

        // Pull to refresh stamps the time first and then starts a new timetable request.
        busStopsTimetableLoadingRecyclerView.setOnRefreshListener(object : LoadingRecyclerView.MyRefreshListener {
            override fun refreshScreenContent() {
                setLastUpdateTime()
                getBustStopTimetables()
            }
        })

        busStopsTimetableStreetViewTextView.setOnClickListener {
            if (latitude != null && longitude != null) {
                // The !! are covered by the null check just above.
                addFragmentToHomeActivity(StreetViewFragment.newInstance(latitude!!, longitude!!, titleShort))
            }
        }

        busStopsTimetablePlanJourney.setOnClickListener {
            // Unlike street view, this builds the address even when either coordinate is null.
            val address = Address(titleShort, latitude, longitude)
            addFragmentToHomeActivity(JourneyPlannerFragment.newInstance(address))
        }
        // A stop that is already a favourite gets a disabled button in the action colour;
        // otherwise a click creates the favourite, and on success the same styling is applied.
        if (busStopIsFavourite) {
            toolbarBusStopsTimetableFavourite.isEnabled = false
            toolbarBusStopsTimetableFavourite.setBackgroundColor(ContextCompat.getColor(activity!!, R.color.action_btn_bg))
        } else {
            toolbarBusStopsTimetableFavourite.isEnabled = true
            toolbarBusStopsTimetableFavourite.setOnClickListener { onAddToFavouriteClick(titleShort) }
        }
    }

    private fun onAddToFavouriteClick(titleShort: String) {
        // Guest users see an alert whose action finishes the current activity and opens
        // AuthActivity, so no favourite is created for them.
        if (MyApp.prefs.isGuestUser) {
            AppViewUtils.showGuestUserAlert(activity!!) { _, _ ->
                activity?.finish()
                AuthActivity.start(activity!!)
            }
        } else {
            // Observed with this fragment as lifecycle owner; every click starts a new create
            // request with the short title as reference and the stop uid as id.
            viewModel.createBusStopFavourite(titleShort, busStopUid).observe(this)
            { response ->
                when (response.status) {
                    // loading
                    ApiResult.STATUS_LOADING -> {
                        // The progress dialog opened here is closed in both the success branch and
                        // the error branch.
                        AppViewUtils.showProgressDialog(activity!!)
                    }
                    // success
                    ApiResult.STATUS_SUCCESS -> {
                        AppViewUtils.hideProgressDialog()
                        toolbarBusStopsTimetableFavourite.isEnabled = false
                        // Keeps the flag in step with the now disabled button.
                        busStopIsFavourite = true
                        toolbarBusStopsTimetableFavourite.setBackgroundColor(ContextCompat.getColor(
                            activity!!,
                            R.color.action_btn_bg
                        ))
                    }
                    // error
                    ApiResult.STATUS_ERROR -> {
                        AppViewUtils.hideProgressDialog()
                        toast(response.errorMessage)
                    }

                }
            }
        }
    }

    private fun setLastUpdateTime() {
        // Formats the current device time as 24-hour hours and minutes, e.g. 14:05. Because it
        // runs when a load starts, it records when the request began, not when data arrived.
        val dateFormat = SimpleDateFormat(LAST_UPDATE_TIME_FORMAT, Locale.UK)
        val currentTime = dateFormat.format(Calendar.getInstance().time)
        busStopsTimetableLastUpdatedTextView.text = getString(R.string.bus_stop__last_updated, currentTime)
    }

    private fun getBustStopTimetables() {
        // Uses the view model's default trip limit and updates the list view for each status the
        // LiveData emits.
        viewModel.getBusStopTimetable(busStopUid).observe(this) { response ->
            when (response.status) {
                // loading
                ApiResult.STATUS_LOADING -> {
                    busStopsTimetableLoadingRecyclerView.startLoading()
                }
                // success
                ApiResult.STATUS_SUCCESS -> {
                    // position is "latitude,longitude"
                    response.data?.requestedStop?.position?.split(",")?.forEachIndexed { index, s ->
                        if (index == 0)
                            // Splits the position on commas: "53.35,-6.26" sets latitude 53.35 and
                            // longitude -6.26, a part that is not a number sets null, and parts
                            // after the second are ignored. With no position, the argument values
                            // stay.
                            latitude = s.toDoubleOrNull()
                        else if (index == 1)
                            longitude = s.toDoubleOrNull()
                    }
                    // isNullOrEmpty is true for null data, a null trips list or an empty one, and
                    // each of those shows the no-data view.
                    val hasData = response.data?.trips.let { !it.isNullOrEmpty() }
                    if (hasData)
                        // The !! holds here because hasData confirmed that data and trips are
                        // non-null.
                        busStopsTimetableLoadingRecyclerView.setAdapter(BusStopTimetableAdapter(activity!!, response.data!!.trips))
                    else busStopsTimetableLoadingRecyclerView.showNoDataView(R.string.bus_stop__timetable_no_data)
                }
                // error
                ApiResult.STATUS_ERROR -> {
                    // An error shows the same message as an empty timetable, with no toast.
                    busStopsTimetableLoadingRecyclerView.showNoDataView(R.string.bus_stop__timetable_no_data)
                }
            }

        }
    }

    companion object {
        /**
         * Public, unlike the argument keys below, which only newInstance and onCreate use.
         */
        const val TAG = "BusStopTimetableFragment"
        private const val EXTRAS_KEY_BUS_STOP_UID = "extras_key_bus_stop_uid"
        private const val EXTRAS_KEY_BUS_STOP_TITLE = "extras_key_bus_stop_title"
        private const val EXTRAS_KEY_BUS_STOP_IS_FAVOURITE = "extras_key_bus_stop_is_favourite"
        private const val EXTRAS_KEY_LATITUDE = "extras_key_latitude"
        private const val EXTRAS_KEY_LONGITUDE = "extras_key_longitude"
        private const val LAST_UPDATE_TIME_FORMAT = "HH:mm"

        /**
         * Always stores both coordinates, while title may be null; onCreate turns a null title
         * into an empty string.
         */
        fun newInstance(
            busStopUid: String,
            lat: Double,
            lon: Double,
            title: String?,
            isFavourite: Boolean
        ): BusStopTimetableFragment {
            val fragment = BusStopTimetableFragment()
            val extras = Bundle()
            extras.putString(EXTRAS_KEY_BUS_STOP_UID, busStopUid)
            extras.putString(EXTRAS_KEY_BUS_STOP_TITLE, title)
            extras.putBoolean(EXTRAS_KEY_BUS_STOP_IS_FAVOURITE, isFavourite)
            extras.putDouble(EXTRAS_KEY_LATITUDE, lat)
            extras.putDouble(EXTRAS_KEY_LONGITUDE, lon)
            fragment.arguments = extras
            return fragment
        }
    }
}
