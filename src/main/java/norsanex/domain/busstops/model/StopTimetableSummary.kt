/*
 * Holds the summary block of one stop-timetable trip as Gson reads it from JSON, with each
 * property bound to a capitalised key by @SerializedName. Every property is nullable and starts as
 * null, so a key missing from the response leaves it null.
 */
package norsanex.domain.busstops.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

import norsanex.model.journey.ServiceProvider

class StopTimetableSummary : Serializable {
    @SerializedName("Direction")
    var direction: String? = null

    @SerializedName("Headsign")
    var headsign: String? = null

    @SerializedName("Mode")
    var mode: String? = null

    @SerializedName("RouteCode")
    var routeCode: String? = null

    @SerializedName("RouteName")
    var routeName: String? = null

    @SerializedName("RouteSourceId")
    var routeSourceId: String? = null

    @SerializedName("RouteUid")
    var routeUid: String? = null

    @SerializedName("ServiceProvider")
    var serviceProvider: ServiceProvider? = null

    @SerializedName("TripCode")
    var tripCode: String? = null

    @SerializedName("TripSourceId")
    var tripSourceId: String? = null

    /**
     * A list of BusStopSourceId values, kept separately from the single tripSourceId string above.
     */
    @SerializedName("TripSourceIds")
    var tripSourceIds: List<BusStopSourceId>? = null

    @SerializedName("TripStartTime")
    var tripStartTime: String? = null

    @SerializedName("TripUid")
    var tripUid: String? = null

    @SerializedName("WheelchairAccessible")
    var wheelchairAccessible: Int? = null
}
