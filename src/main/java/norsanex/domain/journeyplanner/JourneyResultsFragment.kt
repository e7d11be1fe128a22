/*
 * Shows the results of a journey plan and lets the user page through earlier and later trips, save
 * the journey as a favourite and open a result's legs. Arguments are read in onCreate.
 * onViewCreated then gets the activity-scoped JourneyViewModel, wires the toolbar, and calls
 * planJourney, initViews and checkBanner in that order. planJourney picks walking or transit
 * planning and hands the returned LiveData to requestJourney. On success, requestJourney records
 * the earlier and later pivot times, tags each leg through setJourneyModes and builds a new
 * JourneysAdapter. Empty or failed results go to displayNoJourneysAlert instead.
 */
package norsanex.domain.journeyplanner

import android.content.DialogInterface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.pelvodex.activity.R

import norsanex.domain.authentication.AuthActivity
import norsanex.domain.home.HomeActivity
import norsanex.domain.home.WebViewFragment
import norsanex.model.BannerApiModel
import norsanex.model.journey.JourneyMode
import norsanex.model.journey.JourneyModel
import norsanex.util.MyApp
import norsanex.util.extensions.addFragmentToHomeActivity
import norsanex.util.extensions.makeGone
import norsanex.util.extensions.makeVisible
import norsanex.util.extensions.toast
import norsanex.util.view.AppViewUtils
import norsanex.util.view.BannerView
import norsanex.util.view.LoadingRecyclerView
import norsanex.util.view.OnListItemClickListener
import norsanex.util.web.ApiResult

/**
 * The fragment passes itself to each JourneysAdapter it builds, so list taps come back through
 * onItemClick.
 */
class JourneyResultsFragment : Fragment(), OnListItemClickListener {
    /**
     * Each of these extension getters calls findViewById on every access and caches nothing. They
     * are always used through requireView(), which throws if the fragment has no view.
     */
    private val View.journeyResultsToolbarBackBtn get() = findViewById<View>(R.id.journeyResultsToolbarBackBtn)
    private val View.journeyResultsToolbarTitle get() = findViewById<TextView>(R.id.journeyResultsToolbarTitle)
    private val View.journeyResultsToolbarFavourite get() = findViewById<View>(R.id.journeyResultsToolbarFavourite)
    private val View.journeyResultsBanner get() = findViewById<BannerView>(R.id.journeyResultsBanner)
    private val View.journeyLoadingRecyclerView get() = findViewById<LoadingRecyclerView>(R.id.journeyLoadingRecyclerView)
    private val View.journeyBtnEarlier get() = findViewById<View>(R.id.journeyBtnEarlier)
    private val View.journeyBtnLater get() = findViewById<View>(R.id.journeyBtnLater)
    private val View.journeyResultsJourneyLabel get() = findViewById<View>(R.id.journeyResultsJourneyLabel)
    private val View.journeyResultsJourneyDate get() = findViewById<TextView>(R.id.journeyResultsJourneyDate)
    private val View.journeyResultsFromValue get() = findViewById<TextView>(R.id.journeyResultsFromValue)
    private val View.journeyResultsToValue get() = findViewById<TextView>(R.id.journeyResultsToValue)
    private val View.journeyNoResultsTextView get() = findViewById<TextView>(R.id.journeyNoResultsTextView)

    companion object {

        private const val EXTRAS_KEY_JOURNEY_REQUEST = "extras_key_journey_request"
        private const val EXTRAS_KEY_IS_WALKING_JOURNEY = "extras_key_is_walking_journey"
        private const val EXTRAS_KEY_IS_FAVOURITE = "extras_key_is_favourite"

        // The request is stored with putSerializable and the two flags as booleans. onCreate reads
        // them back under the same keys.
        fun newInstance(journey: JourneyRequest, isWalkingJourney: Boolean, isFavourite: Boolean): JourneyResultsFragment {
            val fragment = JourneyResultsFragment()
            val bundle = Bundle()
            bundle.putSerializable(EXTRAS_KEY_JOURNEY_REQUEST, journey)
            bundle.putBoolean(EXTRAS_KEY_IS_WALKING_JOURNEY, isWalkingJourney)
            bundle.putBoolean(EXTRAS_KEY_IS_FAVOURITE, isFavourite)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Assigned in onViewCreated. planJourney reads it, so it must not run before the view is
     * created.
     */
    private lateinit var viewModel: JourneyViewModel

    /**
     * A mutable request shared by planning, the Earlier/Later buttons, the favourite call and
     * setJourneyModes. If the arguments lacked it, every ?. use below does nothing.
     */
    private var journeyRequest: JourneyRequest? = null

    private var journeysAdapter: JourneysAdapter? = null

    /**
     * Pivot times taken from the first and last results of the latest non-empty response, in "date
     * time" form with the T replaced by a space.
     */
    private var earlierDate: String? = ""
    private var laterDate: String? = ""

    private var isWalkingJourney: Boolean = false
    private var isFavourite: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The as? cast yields null when the key is missing or holds another type. The ?: false
        // fallbacks cover a null arguments bundle.
        journeyRequest = arguments?.getSerializable(EXTRAS_KEY_JOURNEY_REQUEST) as? JourneyRequest
        isWalkingJourney = arguments?.getBoolean(EXTRAS_KEY_IS_WALKING_JOURNEY) ?: false
        isFavourite = arguments?.getBoolean(EXTRAS_KEY_IS_FAVOURITE) ?: false
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_journey_results, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scoped to the activity, not the fragment, so other fragments of the same activity get
        // the same instance and its journeyResponse. activity!! throws if the fragment is
        // detached.
        viewModel = ViewModelProviders.of(activity!!).get(JourneyViewModel::class.java)
        lifecycle.addObserver(viewModel)

        requireView().journeyResultsToolbarBackBtn.setOnClickListener {
            activity?.onBackPressed()
        }

        requireView().journeyResultsToolbarTitle.setText(R.string.journey__results_title)

        // An already-favourite journey gets a disabled button with the action_btn_bg colour. This
        // is the same state onAddToFavouriteClick sets after a successful save.
        if (isFavourite) {
            requireView().journeyResultsToolbarFavourite.isEnabled = false
            requireView().journeyResultsToolbarFavourite.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.action_btn_bg))
        } else {
            requireView().journeyResultsToolbarFavourite.isEnabled = true
            requireView().journeyResultsToolbarFavourite.setOnClickListener {
                onAddToFavouriteClick()
            }
        }

        // Planning starts before initViews wires the buttons and labels. The result arrives
        // through a LiveData observer, so the views are set up by then.
        planJourney()

        initViews()

        checkBanner()
    }

    /**
     * Runs only when hosted by HomeActivity. It shows the first banner of a successful, non-empty
     * list and hides the banner for loading, error or empty results.
     */
    private fun checkBanner() {
        (activity as? HomeActivity)?.bannerLiveData?.observe(this, Observer<ApiResult<*>> { result ->
            if (result.status == ApiResult.STATUS_SUCCESS && result != null && result.data != null && (result.data as List<BannerApiModel?>?)!!.size != 0) {
                makeVisible(requireView().journeyResultsBanner)
                requireView().journeyResultsBanner.setBannerModel((result.data as List<BannerApiModel>?)!![0])
            } else {
                makeGone(requireView().journeyResultsBanner)
            }
        })
    }

    /**
     * Guest users get an alert whose button finishes this activity and starts AuthActivity.
     * Signed-in users create the favourite from the current request, and nothing happens if the
     * request is null.
     */
    private fun onAddToFavouriteClick() {
        if (MyApp.prefs.isGuestUser) {
            AppViewUtils.showGuestUserAlert(requireActivity(),
                    DialogInterface.OnClickListener { dialog, which ->
                        //Finish current activity
                        activity?.finish()

                        //Launch AuthActivity
                        AuthActivity.start(requireActivity())

                    })
        } else {
            journeyRequest?.let {
                // Each click observes a new LiveData. Loading shows the progress dialog and error
                // hides it and toasts the message. Success hides it, marks the journey as
                // favourite and disables the button so it cannot be saved twice.
                viewModel.createFavouriteJourney(it).observe(this, Observer<ApiResult<*>> { result ->
                    // status: 0 loading, 1 success, -1 error
                    when (result.status) {
                        ApiResult.STATUS_LOADING -> AppViewUtils.showProgressDialog(requireActivity())
                        ApiResult.STATUS_SUCCESS -> {
                            AppViewUtils.hideProgressDialog()

                            requireView().journeyResultsToolbarFavourite.isEnabled = false
                            isFavourite = true
                            requireView().journeyResultsToolbarFavourite.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.action_btn_bg))
                        }
                        ApiResult.STATUS_ERROR -> {
                            AppViewUtils.hideProgressDialog()
                            toast(result.errorMessage)
                        }
                    }
                })
            }
        }
    }

    private fun initViews() {
        // Pull-to-refresh plans again with journeyRequest as it currently stands, including the
        // maxWalkingDistance written by the last planJourney.
        requireView().journeyLoadingRecyclerView.setOnRefreshListener(object : LoadingRecyclerView.MyRefreshListener {
            override fun refreshScreenContent() {
                planJourney()
            }
        })

        requireView().journeyBtnEarlier.setOnClickListener {
            // Without a departure time from a result there is no time to plan around.
            if (earlierDate.isNullOrBlank()) return@setOnClickListener
            // The request is switched to an arrive-by search at the first result's departure time
            // only around the planJourney call, then restored. Later clicks and refreshes
            // therefore start from the original time and mode. Example: earlierDate "… 08:15" is
            // sent as "… 08:15:00" with ArriveBy.
            val previousDate = journeyRequest?.dateTime
            val previousMode = journeyRequest?.timeMode
            journeyRequest?.timeMode = "ArriveBy"
            journeyRequest?.dateTime = "$earlierDate:00"
            requireView().journeyResultsJourneyDate.text = "%s %s".format(getString(R.string.planner___date_arriving), earlierDate)
            planJourney()
            journeyRequest?.dateTime = previousDate
            journeyRequest?.timeMode = previousMode
        }

        // Mirrors the Earlier handler. It uses the last result's departure as a leave-after time,
        // so "… 09:40" is sent as "… 09:40:00" with LeaveAfter, and the original values are
        // restored afterwards.
        requireView().journeyBtnLater.setOnClickListener {
            if (laterDate.isNullOrBlank()) return@setOnClickListener
            val previousDate = journeyRequest?.dateTime
            val previousMode = journeyRequest?.timeMode
            journeyRequest?.timeMode = "LeaveAfter"
            journeyRequest?.dateTime = "$laterDate:00"
            // The label reflects the shifted search even though the stored request goes back to
            // its original time.
            requireView().journeyResultsJourneyDate.text = "%s %s".format(getString(R.string.planner___date_departing), laterDate)
            planJourney()
            journeyRequest?.dateTime = previousDate
            journeyRequest?.timeMode = previousMode
        }

        // Null request or address leaves these labels with null text.
        requireView().journeyResultsFromValue.text = journeyRequest?.addressFrom?.actualName
        requireView().journeyResultsToValue.text = journeyRequest?.addressTo?.actualName

        // Walking plans have no departure time, so the date label and the paging buttons are
        // hidden.
        if (isWalkingJourney) {
            requireView().journeyResultsJourneyLabel.visibility = View.GONE
            requireView().journeyResultsJourneyDate.visibility = View.GONE
            requireView().journeyBtnEarlier.visibility = View.GONE
            requireView().journeyBtnLater.visibility = View.GONE
        } else {
            requireView().journeyResultsJourneyLabel.visibility = View.VISIBLE
            requireView().journeyResultsJourneyDate.visibility = View.VISIBLE
            requireView().journeyBtnEarlier.visibility = View.VISIBLE
            requireView().journeyBtnLater.visibility = View.VISIBLE
            requireView().journeyResultsJourneyDate.text = journeyRequest?.getFullTimeString(requireActivity())
        }
    }

    /**
     * position indexes the adapter built from the most recent response. A journey without an id
     * opens nothing.
     */
    override fun onItemClick(position: Int) {
        val selectedJourney = journeysAdapter?.getItem(position)

        selectedJourney?.id?.let {
            addFragmentToHomeActivity(this, JourneyLegsFragment.newInstance(it))
        }
    }

    /**
     * Walking plans send the request as is. Transit plans first write a maximum walking distance
     * into it.
     */
    private fun planJourney() {
        if (isWalkingJourney) {
            requestJourney(viewModel.planWalkingJourney(journeyRequest))
        } else {
            val userPreferences = viewModel.getUserPreferences()
            // A stored value of 0 counts as unset, so both null and 0 become 750, while a
            // preference of 1200 is sent as 1200.
            var maxWalkingDistance: Int? = userPreferences?.maxWalkDistanceInMetres
            // Fall back to 750 metres when no preference is set
            if (maxWalkingDistance == null || (maxWalkingDistance == 0)) maxWalkingDistance = 750

            // Written into the shared request, so the value stays there for later Earlier, Later
            // and refresh calls.
            journeyRequest?.maxWalkingDistance = maxWalkingDistance
            requestJourney(viewModel.planJourney(journeyRequest))
        }
    }

    /**
     * A null LiveData means nothing is observed and the screen stays as it was. Each call adds an
     * observer to the LiveData it is given.
     */
    private fun requestJourney(liveData: MutableLiveData<ApiResult<JourneyResponse?>>?) {
        if (liveData != null) {
            liveData.observe(this, Observer<ApiResult<JourneyResponse?>> { result ->
                when (result.status) {
                    ApiResult.STATUS_LOADING -> requireView().journeyLoadingRecyclerView.startLoading()
                    ApiResult.STATUS_SUCCESS -> {
                        val data = result.data

                        val journeys = data?.journeys
                        // A null response, a null list and an empty list all show the no-journeys
                        // message. The earlier pivots and adapter are left unchanged.
                        if (journeys == null || journeys.isEmpty()) {
                            displayNoJourneysAlert()
                        } else {
                            // The first and last results set the pivots for the Earlier and Later
                            // buttons. Until a non-empty result arrives, both stay empty strings,
                            // and a missing departTime leaves them null; the buttons then do
                            // nothing.
                            earlierDate = journeys[0].departTime?.replace("T", " ")
                            laterDate = journeys[journeys.size - 1].departTime?.replace("T", " ")

                            // Stored on the activity-scoped view model, so any code sharing it can
                            // read the latest response.
                            viewModel.journeyResponse = data

                            // Runs before the adapter is built, so the adapter receives journeys
                            // already tagged with modes and endpoint names.
                            setJourneyModes(journeys)

                            journeysAdapter = JourneysAdapter(requireActivity(), journeys, this)
                            requireView().journeyLoadingRecyclerView.setAdapter(journeysAdapter!!)

                        }
                    }
                    ApiResult.STATUS_ERROR -> displayNoJourneysAlert()
                }
            })
        }
    }

    /**
     * Walking plans use the list's own no-data view. Transit plans hide the list and build a
     * message from five string parts joined by spaces. The second part opens a WebViewFragment at
     * the link string, and the fourth is handled by NoJourneysSpan.
     */
    private fun displayNoJourneysAlert() {
        if (isWalkingJourney) {
            requireView().journeyNoResultsTextView.visibility = View.GONE
            requireView().journeyLoadingRecyclerView.visibility = View.VISIBLE
            requireView().journeyLoadingRecyclerView.showNoDataView(R.string.journey__no_walk_journeys)
        } else {
            requireView().journeyLoadingRecyclerView.visibility = View.GONE
            requireView().journeyNoResultsTextView.visibility = View.VISIBLE

            val sb = SpannableStringBuilder()
            sb.append(getString(R.string.journey__no_journeys_message_1))
            sb.append(" ")
            val linkSpan1 = SpannableString(getString(R.string.journey__no_journeys_message_2))
            linkSpan1.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val url = getString(R.string.journey__no_journeys_error_link)
                    addFragmentToHomeActivity(this@JourneyResultsFragment, WebViewFragment.newInstance(url, getString(R.string.journey__results_title)))
                }
            }, 0, linkSpan1.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            sb.append(linkSpan1)
            sb.append(" ")
            sb.append(getString(R.string.journey__no_journeys_message_3))
            sb.append(" ")
            val linkSpan2 = SpannableString(getString(R.string.journey__no_journeys_message_4))
            linkSpan2.setSpan(NoJourneysSpan(linkSpan2, this), 0, linkSpan2.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            sb.append(linkSpan2)
            sb.append(" ")
            sb.append(getString(R.string.journey__no_journeys_message_5))

            // ClickableSpan taps only fire when the TextView uses LinkMovementMethod, so this must
            // be set for both links to respond.
            requireView().journeyNoResultsTextView.movementMethod = LinkMovementMethod.getInstance()
            requireView().journeyNoResultsTextView.text = sb
        }
    }

    /**
     * Maps each leg's mode text case-insensitively to a JourneyMode and appends it to the
     * journey's journeyModes. Any other value, including null, becomes WALKING. Example: legs
     * "Walk", "bus", "Rail" add WALKING, BUS, TRAIN.
     */
    private fun setJourneyModes(journeys: List<JourneyModel>?) {
        if (journeys != null) {
            for (journey in journeys) {
                // Taken before the loop so the last leg can be spotted by index. A journey with no
                // legs adds nothing.
                val legCount = journey.legs?.size ?: 0
                journey.legs?.forEachIndexed { index, journeyLeg ->
                    var journeyMode = JourneyMode.WALKING

                    val legMode = journeyLeg.mode
                    if ("Bus".equals(legMode, true)) {
                        journeyMode = JourneyMode.BUS
                    } else if ("Rail".equals(legMode, true)) {
                        journeyMode = JourneyMode.TRAIN
                    } else if ("Plain".equals(legMode, true)) {
                        journeyMode = JourneyMode.PLAIN
                    } else if ("Boat".equals(legMode, true)) {
                        journeyMode = JourneyMode.BOAT
                    }

                    journey.journeyModes.add(journeyMode)

                    // The first leg's origin text is replaced by the request's from-address name.
                    if (index == 0) {
                        journeyLeg.originLocationDescription = journeyRequest?.addressFrom?.actualName
                    }

                    // The last leg's destination text is replaced by the request's to-address
                    // name. A single leg is both first and last, so it gets both names.
                    if (index == (legCount - 1)) {
                        journeyLeg.destinationLocationDescription = journeyRequest?.addressTo?.actualName
                    }
                }
            }
        }
    }
}
