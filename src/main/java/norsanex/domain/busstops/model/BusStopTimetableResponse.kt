/*
 * Gson model of the timetable payload: the stop that was asked for and its trips, which
 * BusStopTimetableAdapter shows.
 */
package norsanex.domain.busstops.model

import com.google.gson.annotations.SerializedName

open class BusStopTimetableResponse {
    @SerializedName("RequestedStop")
    var requestedStop: BusStop? = null

    @SerializedName("Trips")
    var trips: List<StopTimetableTrip>? = null
}
