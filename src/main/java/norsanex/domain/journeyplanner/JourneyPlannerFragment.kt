/*
 * Collects the settings for a journey search on one screen and passes them to a results screen.
 * The fragment shares a JourneyViewModel scoped to the host activity, puts a fresh JourneyRequest
 * in it each time the view is created, and observes that request. Any change made by the child
 * screens it opens (operators, date, addresses) or by the swap button then redraws the text fields
 * through updateJourneyParamsUI. The spinners are filled from LiveData in the view model and
 * preselect the user's stored preferences. planJourney checks the shown text, copies coordinates
 * and spinner choices into the request, and opens JourneyResultsFragment. A starting address can
 * arrive through the newInstance arguments.
 */
package norsanex.domain.journeyplanner

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.pelvodex.activity.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import norsanex.domain.authentication.createaccount.MaxChangeOptionsAdapter
import norsanex.domain.authentication.createaccount.TransportModesAdapter
import norsanex.domain.authentication.createaccount.WalkSpeedOptionsAdapter
import norsanex.domain.home.HomeActivity
import norsanex.model.Address
import norsanex.util.extensions.addFragmentToHomeActivity
import norsanex.util.extensions.asString
import norsanex.util.extensions.makeGone
import norsanex.util.extensions.makeVisible
import norsanex.util.extensions.toast
import norsanex.util.view.BannerView
import norsanex.util.web.ApiResult

class JourneyPlannerFragment : Fragment() {
    /**
     * Each extension property runs findViewById on the given view every time it is read. Nothing
     * is cached, so every access repeats the lookup.
     */
    private val View.toolbarBackBtn get() = findViewById<View>(R.id.toolbarBackBtn)
    private val View.toolbarTitle get() = findViewById<TextView>(R.id.toolbarTitle)
    private val View.plannerBtnPlanJourney get() = findViewById<View>(R.id.plannerBtnPlanJourney)
    private val View.plannerBtnPublicTransport get() = findViewById<View>(R.id.plannerBtnPublicTransport)
    private val View.plannerBtnWalkingJourney get() = findViewById<View>(R.id.plannerBtnWalkingJourney)
    private val View.plannerTransportJourneyDetailsContainer get() = findViewById<View>(R.id.plannerTransportJourneyDetailsContainer)
    private val View.plannerSearchByOperatorBtn get() = findViewById<View>(R.id.plannerSearchByOperatorBtn)
    private val View.plannerSearchByOperator get() = findViewById<TextView>(R.id.plannerSearchByOperator)
    private val View.plannerDateTextView get() = findViewById<TextView>(R.id.plannerDateTextView)
    private val View.plannerFromLocationTextView get() = findViewById<TextView>(R.id.plannerFromLocationTextView)
    private val View.plannerToLocationTextView get() = findViewById<TextView>(R.id.plannerToLocationTextView)
    private val View.plannerSwapLocationsButton get() = findViewById<View>(R.id.plannerSwapLocationsButton)
    private val View.plannerTransportModesSpinner get() = findViewById<Spinner>(R.id.plannerTransportModesSpinner)
    private val View.plannerMaxChangesSpinner get() = findViewById<Spinner>(R.id.plannerMaxChangesSpinner)
    private val View.plannerWalkSpeedSpinner get() = findViewById<Spinner>(R.id.plannerWalkSpeedSpinner)
    private val View.plannerRestrictedMobilityCheckBox get() = findViewById<CheckBox>(R.id.plannerRestrictedMobilityCheckBox)
    private val View.journeyPlannerBanner get() = findViewById<BannerView>(R.id.journeyPlannerBanner)

    private lateinit var viewModel: JourneyViewModel
    /**
     * Filled only from the fragment arguments in onCreate, and copied into the request once the
     * view exists. It stays null when the fragment is built without newInstance.
     */
    private var addressFrom: Address? = null

    /**
     * The adapters are kept so planJourney can turn a selected spinner position back into an
     * option key. Until the matching LiveData delivers, an adapter stays null and planJourney
     * writes a null key.
     */
    private var transportModeAdapter: TransportModesAdapter? = null
    private var maxChangesOptionsAdapter: MaxChangeOptionsAdapter? = null
    private var walkSpeedOptionsAdapter: WalkSpeedOptionsAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The safe cast gives null instead of throwing when the argument is absent or is not
            // an Address.
            addressFrom = it.getSerializable(EXTRAS_KEY_ADDRESS_FROM) as? Address
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_journey_planner, container, false)
    }

    @SuppressLint("StringFormatMatches")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The view model comes from the activity, so the child screens opened through
        // addFragmentToHomeActivity can read and edit the same journeyPlannerRequest. Registering
        // it on this lifecycle lets it receive this fragment's lifecycle events.
        viewModel = ViewModelProviders.of(activity!!).get(JourneyViewModel::class.java)
        lifecycle.addObserver(viewModel)

        requireView().toolbarBackBtn.setOnClickListener { activity?.onBackPressed() }
        requireView().toolbarTitle.setText(R.string.planner___toolbar_title)

        requireView().plannerBtnPlanJourney.setOnClickListener { planJourney() }

        // The two mode buttons work as a toggle: the chosen one turns white and the other grey.
        // Walking mode hides the transport details and makes planJourney skip the date check.
        requireView().plannerBtnPublicTransport.setOnClickListener {
            requireView().plannerBtnPublicTransport.setBackgroundColor(ContextCompat.getColor(activity!!, R.color.white))
            requireView().plannerBtnWalkingJourney.setBackgroundColor(ContextCompat.getColor(activity!!, R.color.main_grey_bg))
            requireView().plannerTransportJourneyDetailsContainer.visibility = View.VISIBLE
            viewModel.journeyPlannerRequest.isWalkingJourney = false
        }

        requireView().plannerBtnWalkingJourney.setOnClickListener {
            requireView().plannerBtnPublicTransport.setBackgroundColor(ContextCompat.getColor(activity!!, R.color.main_grey_bg))
            requireView().plannerBtnWalkingJourney.setBackgroundColor(ContextCompat.getColor(activity!!, R.color.white))
            requireView().plannerTransportJourneyDetailsContainer.visibility = View.GONE
            viewModel.journeyPlannerRequest.isWalkingJourney = true
        }

        requireView().plannerSearchByOperatorBtn.setOnClickListener { addFragmentToHomeActivity(this, JourneyPlannerSearchOperatorsFragment()) }

        requireView().plannerDateTextView.setOnClickListener { addFragmentToHomeActivity(this, JourneyPlannerDateFragment()) }

        requireView().plannerFromLocationTextView.setOnClickListener { addFragmentToHomeActivity(this, JourneyPlannerAddressFragment.newInstance(true)) }

        requireView().plannerToLocationTextView.setOnClickListener { addFragmentToHomeActivity(this, JourneyPlannerAddressFragment.newInstance(false)) }

        // The old start address is held in a local first, because assigning addressTo to
        // addressFrom would otherwise lose it. notifyDataSetChanged fires the request observer,
        // which rewrites both location fields and shows a null address as empty text.
        requireView().plannerSwapLocationsButton.setOnClickListener {
            val addressFrom = viewModel.journeyPlannerRequest.addressFrom

            viewModel.journeyPlannerRequest.addressFrom = viewModel.journeyPlannerRequest.addressTo
            viewModel.journeyPlannerRequest.addressTo = addressFrom

            viewModel.journeyPlannerRequest.notifyDataSetChanged()
        }

        // A new request replaces any earlier one on every view creation, so earlier choices are
        // dropped. The observer must be added after this line, because it attaches to this new
        // object. The click listeners above read the property at click time, so they always see
        // the current request.
        viewModel.journeyPlannerRequest = JourneyRequest()

        viewModel.journeyPlannerRequest.addObserver { _, _ -> updateJourneyParamsUI() }

        // This has to run after the request is assigned, because it writes the time mode and date
        // into it.
        setDefaultDepartureTime()

        // The address from the arguments becomes the request's start, and its actualName is put
        // straight into the from field.
        addressFrom?.let {
            viewModel.journeyPlannerRequest.addressFrom = it
            requireView().plannerFromLocationTextView.text = it.actualName
        }

        setUpSpinners()
        checkBanner()
    }

    /**
     * Only a HomeActivity host supplies banner data. With any other host nothing is observed, and
     * the banner keeps the state it has in the layout.
     */
    private fun checkBanner() {
        (activity as? HomeActivity)?.bannerLiveData?.observe(this, Observer {
            // Show the first banner only for a successful, non-empty result; hide it otherwise
            if (it.status == ApiResult.STATUS_SUCCESS && it != null && it.data != null && it.data!!.size != 0) {
                requireView().journeyPlannerBanner.makeVisible()
                requireView().journeyPlannerBanner.setBannerModel(it.data!![0])
            } else {
                requireView().journeyPlannerBanner.makeGone()
            }
        })

    }

    /**
     * The default is to leave after the current moment. dateTime uses a year-month-day,
     * 24-hour-with-seconds pattern. A fixed UK locale keeps the formatted digits the same whatever
     * the device locale is.
     */
    private fun setDefaultDepartureTime() {
        val cal = Calendar.getInstance()

        viewModel.journeyPlannerRequest.timeMode = "LeaveAfter"
        viewModel.journeyPlannerRequest.dateCalendar = cal

        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK)
        viewModel.journeyPlannerRequest.dateTime = sdf.format(cal.time)

        requireView().plannerDateTextView.text = viewModel.journeyPlannerRequest.getFullTimeString(activity!!)
    }

    /**
     * Preferences are read once, before any observer runs. A null preference is compared as an
     * empty string, so it matches only an option whose key is empty.
     */
    private fun setUpSpinners() {
        val userPreferences = viewModel.getUserPreferences()

        viewModel.getTransportModes()?.observe(this, Observer { transportModes ->
            transportModes?.let {
                transportModeAdapter = TransportModesAdapter(activity!!, transportModes)
                requireView().plannerTransportModesSpinner.adapter = transportModeAdapter
                // The loop goes on after a match, so if several keys are equal the last one wins
                // the selection.
                for ((i, mode) in transportModes.withIndex()) {
                    if (mode.key.contentEquals(userPreferences?.transportModes ?: "")) {
                        requireView().plannerTransportModesSpinner.setSelection(i)
                    }
                }
            }
        })

        viewModel.getMaxChangeOptions()?.observe(this, Observer { maxChangeOptions ->
            maxChangeOptions?.let {
                maxChangesOptionsAdapter = MaxChangeOptionsAdapter(activity!!, maxChangeOptions)
                requireView().plannerMaxChangesSpinner.adapter = maxChangesOptionsAdapter
                for ((i, maxChangesOption) in maxChangeOptions.withIndex()) {
                    // With a blank preference, position 1 is selected on every pass whatever the
                    // list holds. Otherwise the option whose key matches the preference is chosen.
                    if ((userPreferences?.maxChanges ?: "").isBlank()) {
                        requireView().plannerMaxChangesSpinner.setSelection(1)
                    } else if (maxChangesOption.key.contentEquals(userPreferences?.maxChanges ?: "")) {
                        requireView().plannerMaxChangesSpinner.setSelection(i)
                    }
                }
            }
        })

        viewModel.getWalkSpeedOptions()?.observe(this, Observer { walkSpeedOptions ->
            walkSpeedOptions?.let {
                walkSpeedOptionsAdapter = WalkSpeedOptionsAdapter(activity!!, walkSpeedOptions)
                requireView().plannerWalkSpeedSpinner.adapter = walkSpeedOptionsAdapter
                for ((i, walkSpeedOption) in walkSpeedOptions.withIndex()) {
                    // As with max changes, a blank preference falls back to a fixed position, here
                    // 2. Otherwise the matching key is selected.
                    if ((userPreferences?.walkSpeed ?: "").isBlank()) {
                        requireView().plannerWalkSpeedSpinner.setSelection(2)
                    } else if (walkSpeedOption.key.contentEquals(userPreferences?.walkSpeed ?: "")) {
                        requireView().plannerWalkSpeedSpinner.setSelection(i)
                    }
                }
            }
        })
    }

    /**
     * Called by the request observer after any change. The operator field shows a formatted count,
     * or empty text when there are none. The date text is only rewritten when timeMode is set, so
     * a blank mode leaves the text as it was.
     */
    private fun updateJourneyParamsUI() {
        with(viewModel.journeyPlannerRequest) {
            if (selectedOperators.size != 0) {
                val text = getString(R.string.planner___operators_selected, selectedOperators.size)
                requireView()?.plannerSearchByOperator?.text = text
            } else {
                requireView()?.plannerSearchByOperator?.text = ""
            }

            if (!timeMode.isNullOrBlank()) {
                requireView()?.plannerDateTextView?.text = getFullTimeString(activity!!)
            }

            addressFrom?.let {
                requireView()?.plannerFromLocationTextView?.text = it.actualName
            } ?: run {
                requireView()?.plannerFromLocationTextView?.text = ""
            }

            addressTo?.let {
                requireView()?.plannerToLocationTextView?.text = it.actualName
            } ?: run {
                requireView()?.plannerToLocationTextView?.text = ""
            }
        }
    }

    /**
     * Validation reads the text shown on screen, not the request fields. The checks run in order
     * and only the first failure shows a toast. The date is checked only for public transport, so
     * a walking journey with a blank date still goes ahead.
     */
    private fun planJourney() {
        when {
            requireView().plannerFromLocationTextView.asString().isBlank() -> toast(R.string.planner__error_blank_from_location)
            requireView().plannerToLocationTextView.asString().isBlank() -> toast(R.string.planner__error_blank_to_location)
            requireView().plannerDateTextView.asString().isBlank() && !viewModel.journeyPlannerRequest.isWalkingJourney -> toast(R.string.planner__error_blank_date)
            else -> {
                with(viewModel.journeyPlannerRequest) {
                    fromLat = addressFrom?.latitude
                    fromLon = addressFrom?.longitude
                    toLat = addressTo?.latitude
                    toLon = addressTo?.longitude
                    // The selected position of each spinner is mapped back through its adapter to
                    // the option key.
                    transportMode = transportModeAdapter?.getItem(requireView().plannerTransportModesSpinner.selectedItemPosition)?.key
                    maxChanges = maxChangesOptionsAdapter?.getItem(requireView().plannerMaxChangesSpinner.selectedItemPosition)?.key
                    walkSpeed = walkSpeedOptionsAdapter?.getItem(requireView().plannerWalkSpeedSpinner.selectedItemPosition)?.key
                    restrictedMobility = requireView().plannerRestrictedMobilityCheckBox.isChecked
                    // Operators are joined with semicolons, so two operators A and B become "A;B".
                    // An empty list gives an empty string.
                    servicesProviders = selectedOperators.joinToString(";")

                    // The shared request object itself is handed to the results screen, together
                    // with the walking flag and a false flag.
                    addFragmentToHomeActivity(this@JourneyPlannerFragment, JourneyResultsFragment.newInstance(viewModel.journeyPlannerRequest, viewModel.journeyPlannerRequest.isWalkingJourney, false))
                }
            }
        }
    }

    companion object {

        /**
         * This key is written by newInstance and read back in onCreate.
         */
        private const val EXTRAS_KEY_ADDRESS_FROM = "extras_key_address_from"

        fun newInstance(address: Address) = JourneyPlannerFragment().apply {
            arguments = Bundle().apply {
                putSerializable(EXTRAS_KEY_ADDRESS_FROM, address)
            }
        }
    }

}
