/*
 * Shows the legs of one journey, picked by id from the journeyResponse in the activity-scoped
 * JourneyViewModel. Before it builds the list, it fills in each leg's service provider name and
 * fares-available flag. The adapter sends taps back through OnLegItemClickListener: the fares
 * button opens JourneyFaresDialog, a row opens JourneyMapFragment for that leg, and the buy button
 * opens a browser link built from the leg's origin, destination and departure time. The toolbar
 * map button opens the same map with every leg. The view model and adapter are set in
 * onViewCreated, and the click handlers depend on both.
 */
package norsanex.domain.journeyplanner

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelvodex.activity.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import norsanex.util.extensions.addFragmentToHomeActivity
import norsanex.util.extensions.encodeUriInUtf8

class JourneyLegsFragment : Fragment(),
    OnLegItemClickListener {

    //------------------------------------------------------------ INSTANCE FIELDS ------------------------------------------------------------

    private lateinit var viewModel: JourneyViewModel
    /**
     * Stays null until a journey matching selectedJourneyId with non-null legs is found, and the
     * handlers use safe calls, so until then taps do nothing.
     */
    private var journeyLegsAdapter : JourneyLegsAdapter? = null
    /**
     * Stays -1 when no arguments bundle exists, and then no journey matches unless one has id -1,
     * so the list stays empty.
     */
    private var selectedJourneyId: Int = -1
    /**
     * Reads departTime strings to the minute, with no seconds or zone; SimpleDateFormat interprets
     * them in the device's default time zone.
     */
    private var sdf : SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.UK)

    //------------------------------------------------------------ ACTIVITY LIFECYCLE METHODS ------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //------------------------------------------------------------  GET ITEMS PASSED TO THE FRAGMENT ------------------------------------------------------------

        selectedJourneyId = arguments?.getInt(EXTRAS_KEY_SELECTED_JOURNEY_ID) ?: -1

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_journey_legs, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //------------------------------------------------------------  GET VIEW MODEL ------------------------------------------------------------

        viewModel =
            ViewModelProviders.of(activity!!).get(JourneyViewModel::class.java)

        lifecycle.addObserver(viewModel)

        view.findViewById<AppCompatImageView>(R.id.toolbarJourneyLegsBackBtn)
            .setOnClickListener({
                activity?.onBackPressed()

            })

        //------------------------------------------------------------  OPEN MAP FRAGMENT ------------------------------------------------------------

        view.findViewById<AppCompatTextView>(R.id.toolbarJourneyLegsMapTextView)
            .setOnClickListener({

                //open journey view with all legs recycler view
                addFragmentToHomeActivity(
                    sourceFragment = this@JourneyLegsFragment,
                    destFragment = JourneyMapFragment.newInstance(
                        isDisplayAllLegs = true,
                        selectedJourneyId = selectedJourneyId,
                        selectedLegId = null
                    )
                )

            })

        //------------------------------------------------------------  POPULATE JOURNEY LEGS ------------------------------------------------------------

        //get journey from array & get service provider uid to include serve provider name and
        // fare availability on this leg
        viewModel.journeyResponse?.journeys?.forEach { journey ->
            if (journey.id == selectedJourneyId && journey.legs != null) {

                //For each leg populate the service provider name
                journey.legs!!.forEach { leg ->
                    var serviceProviderUid = leg.serviceProviderUid ?: ""

                    //Populate leg service provider name
                    if (!serviceProviderUid.isNullOrBlank() &&
                        viewModel.journeyResponse?.services != null) {

                            // Uids are compared ignoring case, and a null uid was turned into ""
                            // above and skipped by the blank check.
                            viewModel.journeyResponse?.services?.forEach { provider ->
                            if (serviceProviderUid.equals(
                                    other = provider.serviceProviderUid,
                                    ignoreCase = true
                                )
                            )
                            {
                                // This changes the leg object inside the shared response, so other
                                // fragments reading the view model see the name too.
                                leg.serviceProviderName = provider.name
                                return@forEach
                            }
                        }
                    }

                    //Does the leg have available fares listed as a sub journey on any of the fares
                    val validFares = journey.validFares
                    // isFaresAvailable is only ever set true here. A leg marked on an earlier pass
                    // stays marked.
                    if (validFares != null) {
                        // A leg counts as having fares when any valid fare's subJourney starts at
                        // it; for leg id 3 and a fare with firstLeg 3, the flag becomes true. That
                        // is the same test JourneyFaresFragment uses to pick fares, so the button
                        // leads to a list holding that fare.
                        validFares.forEach { f ->
                            if (leg.id == f.subJourney?.firstLeg) {

                                //Sets if leg has available fares or not
                                leg.isFaresAvailable = true
                            }
                        }
                    }
                }

                //The leg too, and now we have all the data we need, we can draw our recycler view.
                if (journey.legs != null) {
                    // Runs after every leg has been enriched, so the adapter binds complete data.
                    view.findViewById<RecyclerView>(R.id.toolbarJourneyLegsRecyclerView)?.also {

                        journeyLegsAdapter = JourneyLegsAdapter(
                            it.context,
                            journey.legs!!,
                            this /*OnLegItemClickListener*/
                        )

                        // Row heights can vary with the leg content, so the size is not fixed.
                        it.setHasFixedSize(false)
                        it.layoutManager =
                            LinearLayoutManager(it.context)
                        it.adapter = journeyLegsAdapter

                    }
                }
            }
        }
    }

    //------------------------------------------------------------ METHODS ------------------------------------------------------------

    /**
     * Open fare dialog fragment with valid fares for selected leg
     */
    override fun onViewFaresClick(position: Int) {
        // The dialog gets the leg's id, not its position; a leg with a null id opens nothing.
        journeyLegsAdapter?.getItem(position)?.id?.also {
            JourneyFaresDialog
                .newInstance(selectedJourneyId,it)
                .show(childFragmentManager, "Dialog")
        }

    }

    /**
     * Open map fragment with selected leg to view
     */
    override fun onRootClick(position: Int) {
        // Passing a leg id with isDisplayAllLegs false asks the map for that one leg, unlike the
        // toolbar button, which passes null and true.
        journeyLegsAdapter?.getItem(position)?.id?.also {
            //get leg map
            addFragmentToHomeActivity(
                sourceFragment = this@JourneyLegsFragment,
                destFragment = JourneyMapFragment.newInstance(
                    isDisplayAllLegs = false,
                    selectedJourneyId = selectedJourneyId,
                    selectedLegId = it
                )
            )
        }
    }

    /**
     * Open buy ticket site with selected leg origin & destination
     */
    override fun onBuyTicketClick(position: Int)  {
        journeyLegsAdapter?.getItem(position)?.also {

            var ori = "ori=" + encodeUriInUtf8(it.originLocationDescription)
            var dest = "dest=" + encodeUriInUtf8(it.destinationLocationDescription)
            // These stay empty when departTime is null or fails to parse, and the URL is then
            // built with bare "&" separators in their places.
            var outHour = ""
            var outMinute = ""
            var outDate = ""

            //Set time & date of departing
            val departTime = it.departTime
            if (departTime != null) {
                try {
                    val departDate = sdf.parse(departTime)
                    if (departDate != null) {
                        var cal : Calendar = GregorianCalendar.getInstance()
                        cal.time = departDate
                        var hour = cal.get(Calendar.HOUR_OF_DAY)
                        var minute = cal.get(Calendar.MINUTE)
                        var day = cal.get(Calendar.DATE)
                        // Calendar.MONTH counts from 0, hence the +1. Values are not zero-padded:
                        // a departure at 09:05 on day 7 of month index 2 gives outHourField=9,
                        // outMinuteField=5 and an outDate that begins 7/3/.
                        var month = cal.get(Calendar.MONTH)+1
                        var year = cal.get(Calendar.YEAR)

                        outHour = """outHourField=$hour"""
                        outMinute = """outMinuteField=$minute"""
                        outDate = """outDate=$day/$month/$year"""
                    }
                }catch (e:Exception){
                    // A parse failure is only printed, and the link still opens without the time
                    // and date fields.
                    e.printStackTrace()
                }
            }

            // Only the exact, case-sensitive timeMode "LeaveAfter" selects Leave After; any other
            // value, including null, sends Arrive Before. The other trailing parameters are fixed.
            val fullURL = "https://shop.example/DataPassedIn.aspx?" +
                    ori + "&" +
                    dest + "&" +
                    outHour + "&" +
                    outMinute + "&" +
                    outDate +
                    "&override_handoff=MATRIX&jt=Single&noa=1&noc=0&" +
                    if (viewModel.journeyPlannerRequest.timeMode == "LeaveAfter") {
                        "oadInd=Leave%20After"
                    } else {
                        "oadInd=Arrive%20Before"
                    }

            // The logged URL includes the encoded origin and destination of the leg.
            Log.d("BuyTicket","called with url = $fullURL\n")

            val uri: Uri =
                Uri.parse(fullURL)
            // The link goes to whichever app handles ACTION_VIEW for this URI, normally a browser.
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }

    }

    companion object {
        // TAG
        const val TAG = "JourneyLegsFragment"

        // Keys
        private const val EXTRAS_KEY_SELECTED_JOURNEY_ID = "extras_key_selected_journey_id"

        // Args
        fun newInstance(selectedJourneyId: Int?) =
            JourneyLegsFragment().apply {
                val bundle = Bundle()
                // A null id is stored as -1, which onCreate reads back as selectedJourneyId.
                bundle.putInt(EXTRAS_KEY_SELECTED_JOURNEY_ID, selectedJourneyId ?: -1)
                arguments = bundle
            }
    }

}
