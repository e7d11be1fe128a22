package norsanex.domain.journeyplanner

import android.text.SpannableString
import android.text.style.ClickableSpan
import android.view.View

/**
 * The "change your search" link of the no-journeys text: goes back to the planner.
 */
class NoJourneysSpan(span: SpannableString, private val fragment: JourneyResultsFragment) : ClickableSpan() {

    override fun onClick(widget: View) {
        fragment.activity?.onBackPressed()
    }
}
