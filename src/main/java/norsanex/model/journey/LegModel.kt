/*
 * Gson-mapped single leg of a journey, holding route, trip, stop, timing, walking and
 * accessibility data, each read from the JSON key in its annotation and left null when that key is
 * missing. Two unannotated fields, serviceProviderName and isFaresAvailable, are matched by their
 * own property names instead. The companion holds plain-text mode labels kept beside the mode
 * field.
 */
package norsanex.model.journey

import com.google.gson.annotations.SerializedName

class LegModel {

    @SerializedName("ArriveTime")
    var arriveTime: String? = null

    @SerializedName("DepartTime")
    var departTime: String? = null

    @SerializedName("DestinationLocationDescription")
    var destinationLocationDescription: String? = null

    @SerializedName("DestinationLocationId")
    var destinationLocationId: Int? = null

    /**
     * Stop sequence numbers are held as text, not as integers, here and in
     * originStopSequenceNumber.
     */
    @SerializedName("DestinationStopSequenceNumber")
    var destinationStopSequenceNumber: String? = null

    @SerializedName("DurationMinutes")
    var durationMinutes: Int? = null

    @SerializedName("Headsign")
    var headsign: String? = null

    @SerializedName("Id")
    var id: Int? = null

    @SerializedName("IsOriginTimingPoint")
    var isOriginTimingPoint: Boolean? = null

    @SerializedName("Mode")
    var mode: String? = null

    @SerializedName("OriginLocationDescription")
    var originLocationDescription: String? = null

    @SerializedName("OriginLocationId")
    var originLocationId: Int? = null

    @SerializedName("OriginStopSequenceNumber")
    var originStopSequenceNumber: String? = null

    @SerializedName("Polyline")
    var polyline: String? = null

    @SerializedName("RouteCode")
    var routeCode: String? = null

    @SerializedName("RouteName")
    var routeName: String? = null

    @SerializedName("RouteSourceId")
    var routeSourceId: String? = null

    @SerializedName("RouteUid")
    var routeUid: String? = null

    /**
     * No key annotation, so Gson matches it only under the name serviceProviderName.
     */
    var serviceProviderName: String? = null

    @SerializedName("ServiceProviderUid")
    var serviceProviderUid: String? = null

    @SerializedName("TripCode")
    var tripCode: String? = null

    @SerializedName("TripSourceId")
    var tripSourceId: String? = null

    @SerializedName("TripStartTime")
    var tripStartTime: String? = null

    @SerializedName("TripUid")
    var tripUid: String? = null

    /**
     * Reads the JSON key "__type" and keeps it as raw text.
     */
    @SerializedName("__type")
    var type: String? = null

    @SerializedName("WaitTimeMinutes")
    var waitTimeMinutes: Int? = null

    @SerializedName("WalkDistanceMetres")
    var walkDistanceMetres: Int? = null

    /**
     * Typed as an integer rather than a Boolean, so the numeric flag from the JSON is kept as it
     * arrives.
     */
    @SerializedName("WheelchairAccessible")
    var wheelchairAccessible: Int? = null

    /**
     * Stays false whenever the JSON does not supply a value.
     */
    var isFaresAvailable: Boolean = false

    companion object {
        /**
         * MODE_BUS and MODE_BUS_REPLACEMENT are different strings, so a check of mode against only
         * one of them will not match the other.
         */
        const val MODE_BUS = "Bus"
        const val MODE_BUS_REPLACEMENT = "Replacement Bus"
        const val MODE_TRAIN = "Rail"
        const val MODE_PLAIN = "Plain"
        const val MODE_BOAT = "Boat"
    }

}
