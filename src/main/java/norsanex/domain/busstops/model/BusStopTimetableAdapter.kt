/*
 * Shows a stop's timetable trips in a RecyclerView, one row per trip with route code, headsign and
 * departure time. Rows are inflated from one layout, each holder looks up its three text views
 * once, and binding fills them from the trip at that position.
 */
package norsanex.domain.busstops.model

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvodex.activity.R
import java.text.SimpleDateFormat
import java.util.Locale
import norsanex.util.extensions.inflate

class BusStopTimetableAdapter(
    private var context: Context,
    private var timetables: List<StopTimetableTrip>?
) : RecyclerView.Adapter<BusStopTimetableAdapter.ViewHolder>() {
    companion object {
        /**
         * Input pattern for departTime; the parsed value is reprinted with TIME_FORMAT, so a
         * departure at 14:35 shows as 14:35 with the day dropped, and parse ignores trailing text
         * such as seconds.
         */
        private const val DATE_FORMAT = "yyyy-MM-dd'T'HH:mm"
        private const val TIME_FORMAT = "HH:mm"
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.context.inflate(R.layout.row_bus_stop_timetable, parent))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The !! throws on a null list, but getItemCount returns 0 then, so this is reached only
        // with a non-null list.
        val timetable = timetables!![position]
        holder.code.text = timetable.summary?.routeCode
        holder.route.text = timetable.summary?.headsign

        // If departTime is null or doesn't match the pattern, the exception is caught and the raw
        // string is shown instead.
        try {
            // A fixed locale keeps parsing and output independent of the device's locale settings.
            val date = SimpleDateFormat(DATE_FORMAT, Locale.UK).parse(timetable.departTime)
            val formattedTime = SimpleDateFormat(TIME_FORMAT, Locale.UK).format(date)
            holder.departTime.text = formattedTime
        } catch (e: Exception) {
            holder.departTime.text = timetable.departTime
        }

    }

    override fun getItemCount(): Int {
        return timetables?.size ?: 0
    }

    /**
     * Returns null when the list is null; an out-of-range position still throws.
     */
    fun getItem(position: Int): StopTimetableTrip? {
        return timetables?.get(position)
    }

    /**
     * View Holder class
     *
     * @param v View
     */
    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        internal var code: TextView
        internal var route: TextView
        internal var departTime: TextView

        init {
            code = v.findViewById(R.id.rowBusStopTimetableRouteCodeTextView) as AppCompatTextView
            route = v.findViewById(R.id.rowBusStopTimetableRouteNameTextView) as AppCompatTextView
            departTime = v.findViewById(R.id.rowBusStopDepartureTimeTextView) as AppCompatTextView
        }
    }
}
