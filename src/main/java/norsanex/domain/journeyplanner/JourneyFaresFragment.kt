package norsanex.domain.journeyplanner

import android.os.Bundle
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
import norsanex.model.journey.JourneyFare
import norsanex.model.journey.ValidFare

/**
 * Shows the fares of one journey whose valid-fare sub journey starts at the selected leg. Both ids
 * come from newInstance arguments.
 */
class JourneyFaresFragment : Fragment() {

    //------------------------------------------------------------ INSTANCE FIELDS ------------------------------------------------------------

    private lateinit var viewModel: JourneyViewModel

    /**
     * Extras required by the class
     */
    private var legId: Int = -1
    private var journeyId: Int = -1

    //------------------------------------------------------------ ACTIVITY LIFECYCLE METHODS ------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //get id of the items passed in
        journeyId = arguments?.getInt(EXTRAS_KEY_SELECTED_JOURNEY_ID) ?: -1
        // Bundle.getInt gives 0 for a missing key, so -1 is used only when there are no arguments
        // at all.
        legId = arguments?.getInt(EXTRAS_KEY_SELECTED_LEG_ID) ?: -1

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_journey_fares, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scoped to the activity so journeyResponse is the one already loaded for the journey
        // screens; throws if the fragment is detached.
        viewModel =
            ViewModelProviders.of(activity!!).get(JourneyViewModel::class.java)

        lifecycle.addObserver(viewModel)

        //back button
        view.findViewById<AppCompatImageView>(R.id.toolbarBackBtn).setOnClickListener {
            activity?.onBackPressed()
        }

        //set toolbar title
       view.findViewById<AppCompatTextView>(R.id.toolbarTitle).setText(R.string.journey__fares_title)

        //Populate fares recycler view
        setFareAdapter()
    }

    //------------------------------------------------------------ METHODS ------------------------------------------------------------


    /**
     * Set fares adapter with fares that match valid journeys
     */
    private fun setFareAdapter() {
        // Stays null when no journey has journeyId, and then the recycler view gets no adapter. If
        // several journeys share the id, the last one's fares are used.
        var nestedFares: List<JourneyFare>? = null

        // Get a list of all the fares for the journey and leg passed in
        viewModel.journeyResponse?.journeys?.forEach { journey ->
            if (journey.id != null && journey.id == journeyId) {

                //Get list of valid fares for this journey leg
                nestedFares = getValidFaresForLeg(
                    validFares = journey.validFares,
                    fares = viewModel.journeyResponse?.fares)
            }
        }

        //Populate our fares recycler view
        if(nestedFares!=null) {
            // Called from onViewCreated, so view is already set here.
            view!!.findViewById<RecyclerView>(R.id.journeyFaresRecyclerView).setHasFixedSize(false)
            view!!.findViewById<RecyclerView>(R.id.journeyFaresRecyclerView).layoutManager =
                LinearLayoutManager(activity)
            view!!.findViewById<RecyclerView>(R.id.journeyFaresRecyclerView).adapter =
                JourneyFaresAdapter(nestedFares!!)
        }

    }

    /**
     * Filter all of the journey fares to get a list matching legs valid fares
     */
    private fun getValidFaresForLeg(
        validFares: List<ValidFare>?,
        fares: List<JourneyFare>?
    ): List<JourneyFare> {

        // List of the fares matching the leg's valid fares
        var faresList: MutableList<JourneyFare> = arrayListOf()

        // Loop through all the valid fares for this Journey
        validFares?.forEach { vf ->

            //First leg is at the start of the fare's route definition when fare has a sub journey
            val firstLegMatches: Boolean = (vf.subJourney != null
                    && vf.subJourney?.firstLeg != null
                    && vf.subJourney?.firstLeg == legId)

            // A valid fare without a sub journey, or with no firstLeg, never matches. Each
            // matching valid fare adds every fare with its id, so repeated ids give repeated rows.
            if (firstLegMatches) {

                //And add to leg fares array
                fares?.forEach { jF ->
                    if (jF.id == vf.id) {
                        faresList?.add(jF)
                    }
                }

            }
        }
        return faresList
    }

    companion object {
        // TAG
        const val TAG = "JourneyFaresFragment"

        // Keys
        private const val EXTRAS_KEY_SELECTED_JOURNEY_ID = "extras_key_selected_journey_id"
        private const val EXTRAS_KEY_SELECTED_LEG_ID = "extras_key_selected_leg_id"

        // Args
        fun newInstance(journeyId: Int, legId: Int?) =
            JourneyFaresFragment().apply {
                val bundle = Bundle()
                bundle.putInt(EXTRAS_KEY_SELECTED_JOURNEY_ID, journeyId)
                // A null leg is stored as -1 because a Bundle cannot hold a null Int.
                bundle.putInt(EXTRAS_KEY_SELECTED_LEG_ID, legId ?: -1)
                arguments = bundle
            }
    }

}
