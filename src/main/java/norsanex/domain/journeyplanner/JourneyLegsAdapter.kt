/*
 * Turns a fixed list of journey legs into recycled rows, showing or hiding each label and value
 * pair depending on whether the leg carries that field. onCreateViewHolder inflates the row
 * layout, and ViewHolder looks up its child views once. onBindViewHolder then calls the set
 * helpers in turn, and each helper writes in both branches, so a recycled row never keeps the
 * previous leg's text or visibility. Taps on the row, the map button, the fares button and the buy
 * button go to the listener with the holder's adapter position at the moment of the tap. Departure
 * and arrival strings are parsed with one shared formatter and shown again as hours and minutes
 * only.
 */
package norsanex.domain.journeyplanner

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.pelvodex.activity.R

import java.text.SimpleDateFormat
import java.util.Locale

import norsanex.model.journey.LegModel
import norsanex.util.extensions.inflate
import norsanex.util.extensions.makeGone
import norsanex.util.extensions.makeVisible

class JourneyLegsAdapter(private val context: Context,
                         private val legs: List<LegModel>,
                         private val onListItemClickListener: OnLegItemClickListener
) : RecyclerView.Adapter<JourneyLegsAdapter.ViewHolder>() {
    /**
     * One formatter parses every departure and arrival string in DATE_FORMAT. SimpleDateFormat
     * keeps mutable state, so this shared instance only suits calls from the thread that binds
     * rows.
     */
    private val sdf = SimpleDateFormat(DATE_FORMAT, Locale.UK)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = parent.context.inflate(R.layout.row_journey_leg, parent)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(h: ViewHolder, position: Int) {
        val model = legs[position]

        // The lambda reads adapterPosition when the tap happens, not the bound position, so the
        // index stays correct after rows move without a rebind.
        h.rowRoot.setOnClickListener { onRootClick(h.adapterPosition) }

        setStartEndLocations(model, h)
        setMode(model, h)
        setService(model.routeCode, model.routeName, h)
        // The uid is used only when the name is null. A blank but non-null name is passed as it
        // is, and setOperator then hides the operator row.
        setOperator(model.serviceProviderName ?: model.serviceProviderUid, h)
        setDeparting(model.departTime, h)
        setArriving(model.arriveTime, h)
        // A null duration becomes a null string, which hides the duration row.
        setDuration(model.durationMinutes?.toString(), h)

        // Only a value of exactly 1 shows the icon. Any other value, null included, hides it, so a
        // recycled row drops an old icon.
        if(model.wheelchairAccessible == 1) h.rowLegWheelchairImageView.makeVisible() else h.rowLegWheelchairImageView.makeGone()

        //Set up View Fares button
        if (model.isFaresAvailable) {
            h.buttonViewFares.makeVisible()
            // The listener is attached only while the button is shown. A gone button can't be
            // tapped, so a listener left from an earlier bind does no harm.
            h.buttonViewFares.setOnClickListener { onListItemClickListener.onViewFaresClick(h.adapterPosition) }
        } else {
            h.buttonViewFares.makeGone()
        }

        // The map button reports the same root click as tapping the whole row.
        h.buttonViewMap.setOnClickListener { onRootClick(h.adapterPosition) }

        //Set Buy button if type matches and handle click
        if(model.mode == "Rail"){
            // The match is exact and case-sensitive, so only a mode of "Rail" gets the buy button.
            h.buttonBuyTicket.makeVisible()
            h.buttonBuyTicket.setOnClickListener { onListItemClickListener.onBuyTicketClick(h.adapterPosition) }
        }
        else
            h.buttonBuyTicket.makeGone()
    }

    /**
     * A label is hidden together with its value, so a blank origin or destination leaves no
     * dangling heading.
     */
    private fun setStartEndLocations(leg: LegModel, h: ViewHolder) {
        if (leg.originLocationDescription.isNullOrBlank()) {
            h.fromLocationLabel.visibility = View.GONE
            h.fromLocation.visibility = View.GONE
        } else {
            h.fromLocationLabel.visibility = View.VISIBLE
            h.fromLocation.visibility = View.VISIBLE
            h.fromLocation.text = leg.originLocationDescription
        }

        if (leg.destinationLocationDescription.isNullOrBlank()) {
            h.toLocationLabel.visibility = View.GONE
            h.toLocation.visibility = View.GONE
        } else {
            h.toLocationLabel.visibility = View.VISIBLE
            h.toLocation.visibility = View.VISIBLE
            h.toLocation.text = leg.destinationLocationDescription
        }
    }

    private fun setMode(leg: LegModel, h: ViewHolder) {
        if (leg.mode.isNullOrBlank()) {
            // A blank or null mode is shown as walking text. The icon below is the walking one for
            // any mode that is not listed.
            h.modeTextView.setText(R.string.journey__mode_walking)
        } else {
            // A non-blank mode is shown exactly as received, while the icon below falls back to
            // walking for any unlisted value.
            h.modeTextView.text = leg.mode
        }

        // Check icons
        when (leg.mode) {
            "Replacement Bus" -> h.modeImageView.setImageResource(R.drawable.ic_directions_bus)
            "Bus" -> h.modeImageView.setImageResource(R.drawable.ic_directions_bus)
            "Boat" -> h.modeImageView.setImageResource(R.drawable.ic_directions_boat)
            "Rail" -> h.modeImageView.setImageResource(R.drawable.ic_directions_train)
            "Plain" -> h.modeImageView.setImageResource(R.drawable.ic_directions_plain)
            // Walking and unlisted modes get the layout's walking icon, also in a recycled row.
            else -> h.modeImageView.setImageResource(R.drawable.ic_directions_walk_kt)
        }
    }

    private fun setService(routeCode: String?, routeName: String?, h: ViewHolder) {
        // The service row is hidden only when both the code and the name are blank; a blank one is
        // left out of the text.
        if (routeCode.isNullOrBlank() && routeName.isNullOrBlank()) {
            h.serviceLabel.visibility = View.GONE
            h.serviceTextView.visibility = View.GONE
        } else {
            h.serviceLabel.visibility = View.VISIBLE
            h.serviceTextView.visibility = View.VISIBLE
            // Blank parts are dropped before joining. Code "12" with name "Harbour Loop" gives "12
            // - Harbour Loop", and code "12" with a null name gives just "12" with no dangling
            // dash.
            h.serviceTextView.text = listOf(routeCode, routeName).filterNot { it.isNullOrBlank() }.joinToString(" - ")
        }
    }

    private fun setOperator(serviceProvider: String?, h: ViewHolder) {
        if (serviceProvider.isNullOrBlank()) {
            h.operatorLabel.visibility = View.GONE
            h.operatorTextView.visibility = View.GONE
        } else {
            h.operatorLabel.visibility = View.VISIBLE
            h.operatorTextView.visibility = View.VISIBLE
            h.operatorTextView.text = serviceProvider
        }
    }

    private fun setDeparting(depart: String?, h: ViewHolder) {
        if (depart.isNullOrBlank()) {
            h.departingLabel.visibility = View.GONE
            h.departingTextView.visibility = View.GONE
        } else {
            h.departingLabel.visibility = View.VISIBLE
            h.departingTextView.visibility = View.VISIBLE
            // SimpleDateFormat.parse throws ParseException if the string doesn't fit DATE_FORMAT,
            // and that would fail the whole bind.
            val date = sdf.parse(depart)
            // A fresh formatter in the default locale keeps only the 24-hour time of day and drops
            // the date, so a value ending in "T07:05" shows "07:05".
            h.departingTextView.text = SimpleDateFormat("HH:mm").format(date)
        }
    }

    private fun setArriving(arriving: String?, h: ViewHolder) {
        if (arriving.isNullOrBlank()) {
            h.arrivingLabel.visibility = View.GONE
            h.arrivingTextView.visibility = View.GONE
        } else {
            h.arrivingLabel.visibility = View.VISIBLE
            h.arrivingTextView.visibility = View.VISIBLE
            val date = sdf.parse(arriving)
            // Same parse and reformat as departing. Both formatters use the device time zone, so
            // the clock time in the string comes through unchanged.
            h.arrivingTextView.text = SimpleDateFormat("HH:mm").format(date)
        }
    }

    private fun setDuration(duration: String?, h: ViewHolder) {
        if (duration.isNullOrBlank()) {
            h.durationLabel.visibility = View.GONE
            h.durationTextView.visibility = View.GONE
        } else {
            h.durationLabel.visibility = View.VISIBLE
            h.durationTextView.visibility = View.VISIBLE

            // The caller passes Int.toString, so the parse normally succeeds. Text that isn't a
            // number would become 0 and fall into the minutes branch, which still shows the raw
            // string.
            val intDuration = duration.toIntOrNull() ?: 0
            if (intDuration < 60) {
                // Under an hour, the original string is passed to the resource as it is, for
                // example "45".
                h.durationTextView.text = context.getString(R.string.journey__duration_mins, duration)
            } else {
                // For 135 minutes, hours is 135 / 60 = 2 and mins is 135 % 60 = 15, which are
                // passed as two arguments to the hours-and-minutes string.
                val hours = intDuration / 60
                val mins = intDuration % 60
                h.durationTextView.text = context.getString(R.string.journey__duration_hours_mins, hours, mins)
            }
        }
    }

    override fun getItemCount(): Int {
        return legs.size
    }

    /**
     * Reads straight from the list, so a position outside 0 until legs.size throws
     * IndexOutOfBoundsException.
     */
    fun getItem(position: Int): LegModel {
        return legs[position]
    }

    private fun onRootClick(position: Int) {
        onListItemClickListener.onRootClick(position)
    }

    /**
     * Looks up every child view once when the row is inflated, so binding does no view lookups. As
     * an inner class it holds a reference to the adapter.
     */
    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        internal var rowRoot: ConstraintLayout
        internal var rowLegWheelchairImageView: AppCompatImageView
        internal var modeImageView: AppCompatImageView
        internal var modeTextView: TextView
        internal var serviceLabel: TextView
        internal var serviceTextView: TextView
        internal var operatorLabel: TextView
        internal var operatorTextView: TextView
        internal var departingLabel: TextView
        internal var departingTextView: TextView
        internal var fromLocationLabel: TextView
        internal var fromLocation: TextView
        internal var toLocationLabel: TextView
        internal var toLocation: TextView
        internal var arrivingLabel: TextView
        internal var arrivingTextView: TextView
        internal var durationLabel: TextView
        internal var durationTextView: TextView
        internal var buttonViewFares: LinearLayout
        internal var buttonBuyTicket: FrameLayout
        internal var buttonViewMap: TextView

        init {
            rowRoot = v.findViewById(R.id.rowLegRoot)
            rowLegWheelchairImageView = v.findViewById(R.id.rowLegWheelchairImageView)
            modeImageView = v.findViewById(R.id.rowLegModeImageView)
            modeTextView = v.findViewById(R.id.rowLegModeTextView)
            serviceLabel = v.findViewById(R.id.rowLegServiceLabel)
            serviceTextView = v.findViewById(R.id.rowLegServiceTextView)
            operatorLabel = v.findViewById(R.id.rowLegOperatorLabel)
            operatorTextView = v.findViewById(R.id.rowLegOperatorTextView)
            departingLabel = v.findViewById(R.id.rowLegDepartingLabel)
            departingTextView = v.findViewById(R.id.rowLegDepartingTextView)
            fromLocationLabel = v.findViewById(R.id.rowLegFromLabel)
            fromLocation = v.findViewById(R.id.rowLegFromTextView)
            toLocationLabel = v.findViewById(R.id.rowLegToLabel)
            toLocation = v.findViewById(R.id.rowLegToTextView)
            arrivingLabel = v.findViewById(R.id.rowLegArrivingLabel)
            arrivingTextView = v.findViewById(R.id.rowLegArrivingTextView)
            durationLabel = v.findViewById(R.id.rowLegDurationLabel)
            durationTextView = v.findViewById(R.id.rowLegDurationTextView)
            buttonViewFares = v.findViewById(R.id.rowLegButtonViewFares)
            buttonBuyTicket = v.findViewById(R.id.rowLegButtonBuyTicket)
            buttonViewMap = v.findViewById(R.id.rowLegButtonViewMap)
        }
    }

    companion object {
        /**
         * The pattern has minutes but no seconds or zone. Any extra characters after the minutes
         * are ignored by SimpleDateFormat.parse, which reads only the leading matching text.
         */
        const val DATE_FORMAT = "yyyy-MM-dd'T'HH:mm"
    }
}
