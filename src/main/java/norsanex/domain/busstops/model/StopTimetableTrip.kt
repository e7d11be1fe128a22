/*
 * Maps one trip entry of a stop timetable from JSON through Gson, nesting the stop, origin,
 * destination and summary objects.
 */
package norsanex.domain.busstops.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class StopTimetableTrip : Serializable {
    @SerializedName("ArriveTime")
    var arriveTime: String? = null

    @SerializedName("DepartTime")
    var departTime: String? = null

    @SerializedName("Destination")
    var destination: StopDestination? = null

    @SerializedName("Origin")
    var origin: StopTimetableOrigin? = null

    /**
     * Held as text, so comparing values as strings would put "10" before "2".
     */
    @SerializedName("SequenceNumber")
    var sequenceNumber: String? = null

    @SerializedName("StopTimetableStop")
    var stopTimetableStop: StopTimetableInfo? = null

    @SerializedName("Summary")
    var summary: StopTimetableSummary? = null
}
