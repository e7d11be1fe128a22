/*
 * Shows, in a dialog, the fares that apply to one leg of one journey, taken from the journey
 * response that the activity's JourneyViewModel already holds. The journey and leg ids come in
 * through the arguments set by newInstance and are read in onCreate. onViewCreated wires the two
 * buttons, fetches the view model and only then builds the list. To build the list, the matching
 * journey is found, its valid fares whose sub-journey starts at the selected leg are picked, and
 * the response's fares with the same ids are collected.
 */
package norsanex.domain.journeyplanner

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelvodex.activity.R
import norsanex.model.journey.JourneyFare
import norsanex.model.journey.ValidFare

class JourneyFaresDialog : DialogFragment() {

    companion object {
        const val TAG = "JourneyFaresFragment"
        private const val EXTRAS_KEY_SELECTED_JOURNEY_ID = "extras_key_selected_journey_id"
        private const val EXTRAS_KEY_SELECTED_LEG_ID = "extras_key_selected_leg_id"

        /**
         * A null leg is stored as -1, the same value the fields start with.
         */
        fun newInstance(journeyId: Int, legId: Int?): JourneyFaresDialog {
            val dialog = JourneyFaresDialog()
            val args = Bundle()
            args.putInt(EXTRAS_KEY_SELECTED_JOURNEY_ID, journeyId)
            args.putInt(EXTRAS_KEY_SELECTED_LEG_ID, legId ?: -1)
            dialog.arguments = args
            return dialog
        }
    }

    /**
     * -1 marks a missing id; with no arguments bundle at all, both ids stay -1.
     */
    private var legId: Int = -1
    private var journeyId: Int = -1
    private lateinit var viewModel: JourneyViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        legId = arguments?.getInt(EXTRAS_KEY_SELECTED_LEG_ID) ?: -1
        journeyId = arguments?.getInt(EXTRAS_KEY_SELECTED_JOURNEY_ID) ?: -1
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_journeys_fares,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The action button opens an external page and closes the dialog; the close button only
        // closes it.
        requireView().findViewById<AppCompatTextView>(
            R.id.journeyFaresDialogActionButton
        )?.setOnClickListener {
            val uri = Uri.parse("https://mytravelpass.gov.wales/en/")
            startActivity(Intent(Intent.ACTION_VIEW, uri))
            dismiss()
        }

        requireView().findViewById<AppCompatImageView>(
            R.id.journeyFaresDialogCloseButton
        )?.setOnClickListener {
            dismiss()
        }

        // The view model is scoped to the activity, not this dialog, so it is the instance shared
        // across that activity and holds the response already loaded; setFareAdapter reads it, so
        // it must be assigned first.
        viewModel = ViewModelProviders.of(activity!!).get(JourneyViewModel::class.java)
        lifecycle.addObserver(viewModel)
        setFareAdapter()
    }

    private fun setFareAdapter() {
        // the last journey with the selected id wins
        val faresList = viewModel.journeyResponse?.journeys?.let { journeys ->
            journeys.findLast { it.id?.equals(journeyId) == true }?.let { journey ->
                val validFares = journey.validFares
                getValidFaresForLeg(
                    validFares,
                    viewModel.journeyResponse?.fares
                )
            }
        }

        // With no response or no matching journey, faresList is null and no adapter is set; an
        // empty match still sets an adapter with no rows.
        faresList?.let {
            requireView().findViewById<RecyclerView>(
                R.id.journeyFaresDialogRecyclerView
            )?.setHasFixedSize(false)
            requireView().findViewById<RecyclerView>(
                R.id.journeyFaresDialogRecyclerView
            )?.layoutManager = LinearLayoutManager(activity)
            requireView().findViewById<RecyclerView>(
                R.id.journeyFaresDialogRecyclerView
            )?.adapter = JourneyFaresAdapter(
                faresList
            )
        }
    }

    /**
     * For each valid fare whose sub-journey's first leg equals legId, every fare with the same id
     * is added, in valid-fare order. For example, with legId 2 and valid fares {id 7, firstLeg 2}
     * and {id 9, firstLeg 3}, only the fares with id 7 are kept. Two matching valid fares that
     * share an id add the same fares twice.
     */
    private fun getValidFaresForLeg(validFares: List<ValidFare>?,
                                    fares: List<JourneyFare>?): List<JourneyFare> {
        val faresList = ArrayList<JourneyFare>()
        validFares?.forEach {
            if (it.subJourney?.firstLeg?.equals(legId) == true) {
                fares?.forEach { journeyFare ->
                    if (journeyFare.id == it.id) {
                        faresList.add(journeyFare)
                    }
                }
            }
        }
        return faresList
    }
}
