/*
 * Lists fares in a RecyclerView, one row each with its description, amount and currency; a null
 * list gives a count of zero, so no rows are shown.
 */
package norsanex.domain.journeyplanner

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvodex.activity.R
import norsanex.model.journey.JourneyFare
import norsanex.util.extensions.inflate

class JourneyFaresAdapter(private var fares: List<JourneyFare>?) :
    RecyclerView.Adapter<JourneyFaresAdapter.ViewHolder>() {

    /**
     * The three text views are looked up once per row view, so binding only has to set text.
     */
    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        internal var description: TextView =
            v.findViewById(R.id.rowFareDescription)
        internal var amount: TextView =
            v.findViewById(R.id.rowFareAmount)
        internal var currency: TextView =
            v.findViewById(R.id.rowFareCurrency)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = parent.context.inflate(
            R.layout.row_journey_fare, parent
        )
        return ViewHolder(v)
    }

    override fun onBindViewHolder(h: ViewHolder, position: Int) {
        val fare = fares!![position]
        // The separator is printed even without a description: null gives " - ", and "Adult" gives
        // "Adult - ".
        h.description.text = String.format(
            "%s - ",
            fare.description ?: ""
        )
        // A missing price leaves both the amount and the currency empty.
        h.amount.text = fare.price?.amount
        h.currency.text = fare.price?.currency
    }

    fun getItem(position: Int): JourneyFare? {
        return fares?.get(position)
    }

    override fun getItemCount(): Int {
        return fares?.size ?: 0
    }
}
