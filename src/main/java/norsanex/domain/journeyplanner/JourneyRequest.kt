/*
 * Collects the inputs for one journey plan as mutable, mostly nullable fields, and tells
 * registered observers when they change. Callers set fields and then call notifyDataSetChanged.
 * getFullTimeString turns timeMode and dateCalendar into one display label. Being Serializable,
 * the whole request, including its addresses and selected operators, can be passed between
 * components.
 */
package norsanex.domain.journeyplanner

import android.content.Context
import com.pelvodex.activity.R
import java.io.Serializable
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.Observable
import norsanex.model.Address
import norsanex.model.Operator

class JourneyRequest : Observable(), Serializable {
    var fromLat: Double? = null
    var fromLon: Double? = null
    var toLat: Double? = null
    var toLon: Double? = null
    var timeMode: String? = null
    var maxChanges: String? = null
    var walkSpeed: String? = null
    var dateTime: String? = null
    var transportMode: String? = null
    var servicesProviders: String? = null
    var restrictedMobility: Boolean? = null
    var isWalkingJourney = false

    var addressFrom: Address? = null
    var addressTo: Address? = null
    var dateCalendar: Calendar? = null
    var maxWalkingDistance = 750

    var selectedOperators: MutableList<Operator> = mutableListOf()

    /**
     * Only a timeMode of exactly "ArriveBy" gives the arriving label. Any other value, including
     * null, gives the departing label. The time is then formatted as dd-MM-yyyy HH:mm with the UK
     * locale and placed after the label with one space.
     */
    fun getFullTimeString(ctx: Context): String {
        val startingWording = if (timeMode == "ArriveBy") {
            ctx.getString(R.string.planner___date_arriving)
        } else {
            ctx.getString(R.string.planner___date_departing)
        }
        val df: DateFormat = SimpleDateFormat(TIME_FORMAT_TO_DISPLAY, Locale.UK)
        val dateString = df.format(dateCalendar?.time)
        return String.format("%s %s", startingWording, dateString)
    }

    /**
     * setChanged must come first: Observable.notifyObservers does nothing unless the changed flag
     * is set, and it clears the flag after notifying.
     */
    fun notifyDataSetChanged() {
        setChanged()
        notifyObservers()
    }

    companion object {
        const val TIME_FORMAT = "yyyy-MM-dd HH:mm:ss"
        const val TIME_FORMAT_TO_DISPLAY = "dd-MM-yyyy HH:mm"
    }
}
