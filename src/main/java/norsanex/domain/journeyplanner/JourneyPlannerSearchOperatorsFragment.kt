/*
 * Lets the user search for operators by text, choose one from an autocomplete dropdown, and keep a
 * visible list of chosen operators in step with the journey request held by a shared view model.
 * The search button calls performSearch, whose result list becomes the dropdown's adapter. Picking
 * an item adds a tappable label, stores the operator in the request and clears the dropdown.
 * Tapping a label undoes both. Because the view model is taken from the activity, onViewCreated
 * rebuilds the labels from selections that already exist.
 */
package norsanex.domain.journeyplanner

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProviders

import com.pelvodex.activity.R

import norsanex.model.Operator
import norsanex.util.extensions.asString
import norsanex.util.extensions.toast
import norsanex.util.web.ApiResult

class JourneyPlannerSearchOperatorsFragment : Fragment() {
    private lateinit var journeyViewModel: JourneyViewModel
    /**
     * The LiveData of the most recent search, kept so the next search can detach from it; null
     * until the first search runs.
     */
    private var searchResult: LiveData<ApiResult<List<Operator>>>? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_journey_search_operator, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scoped to the host activity, so this fragment shares the same instance and
        // journeyPlannerRequest with the activity's other fragments; activity!! throws if the
        // fragment is detached.
        journeyViewModel = ViewModelProviders.of(activity!!).get(JourneyViewModel::class.java)
        lifecycle.addObserver(journeyViewModel)

        view.findViewById<AppCompatImageView>(R.id.toolbarBackBtn).setOnClickListener {
            activity?.onBackPressed()
        }
        view.findViewById<AppCompatTextView>(R.id.toolbarTitle).setText(R.string.planner___toolbar_title)

        view.findViewById<AppCompatTextView>(R.id.plannerSearchBtn).setOnClickListener {
            val searchText = view.findViewById<AppCompatAutoCompleteTextView>(R.id.searchAutoCompleteTextView).asString()
            // Empty or whitespace-only input starts no request.
            if (!searchText.isBlank()) {
                performSearch(searchText)
            }
        }

        view.findViewById<AppCompatAutoCompleteTextView>(R.id.searchAutoCompleteTextView)
            .setOnItemClickListener { _, _, i, _ ->
                (view.findViewById<AppCompatAutoCompleteTextView>(R.id.searchAutoCompleteTextView).adapter as SearchOperatorsAdapter).getItem(
                    i
                )?.let { operator ->
                    addSelectedOperatorTextView(operator)
                    // With the old results adapter removed, suggestions come back only after a new
                    // search.
                    view.findViewById<AppCompatAutoCompleteTextView>(R.id.searchAutoCompleteTextView).setAdapter(null)
                    view.findViewById<AppCompatAutoCompleteTextView>(R.id.searchAutoCompleteTextView).setText("")
                    // The request's list is changed first and notifyDataSetChanged is called after
                    // it; the label-removal path keeps the same order.
                    journeyViewModel.journeyPlannerRequest.selectedOperators.add(
                        operator,
                    )
                    journeyViewModel.journeyPlannerRequest.notifyDataSetChanged()
                }
            }

        // Restores one label per operator already in the shared request, for example when this
        // view is recreated on returning to the screen.
        journeyViewModel.journeyPlannerRequest.selectedOperators.forEach { operator ->
            addSelectedOperatorTextView(operator)
        }
    }

    /**
     * Inflates one label per operator into the result container; its click listener captures that
     * operator, so a tap removes exactly that label and that operator from the request.
     */
    private fun addSelectedOperatorTextView(operator: Operator) {
        val textView = (layoutInflater.inflate(R.layout.view_selected_operator, null) as TextView)
            .apply {
                text = operator.name
            }

        requireView().findViewById<LinearLayout>(R.id.plannerSearchResultContainer).addView(textView)
        textView.setOnClickListener {
            requireView().findViewById<LinearLayout>(R.id.plannerSearchResultContainer).removeView(it)
            journeyViewModel.journeyPlannerRequest.selectedOperators.remove(operator)
            journeyViewModel.journeyPlannerRequest.notifyDataSetChanged()
        }
    }

    private fun performSearch(query: String) {
        // Only the latest search is observed, so an older answer arriving late is dropped.
        searchResult?.removeObservers(this)
        // Other statuses fall through to the empty branch and change nothing.
        journeyViewModel.searchByOperator(query).also { searchResult = it }.observe(this) { result ->
            // status 1 is success, -1 is error
            when (result.status) {
                ApiResult.STATUS_SUCCESS -> {
                    // A success with null data leaves the current adapter and dropdown as they
                    // were.
                    result.data?.let {
                        val adapter = SearchOperatorsAdapter(activity!!, it)
                        requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.searchAutoCompleteTextView).setAdapter(
                            adapter,
                        )
                        requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.searchAutoCompleteTextView).showDropDown()
                    }
                }

                ApiResult.STATUS_ERROR -> {
                    toast(result.errorMessage)
                }

                else -> {}
            }
        }
    }
}
