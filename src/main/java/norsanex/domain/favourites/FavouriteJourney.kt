/*
 * Gson-mapped record of a saved journey: start and end names with coordinates, a time mode and
 * date-time string, and SMS and email notification flags, each bound to its snake_case JSON key.
 */
package norsanex.domain.favourites

import com.google.gson.annotations.SerializedName

open class FavouriteJourney {

    @SerializedName("id")
    var id: Int? = null

    /**
     * Gson builds this through the no-argument constructor, so a missing coordinate stays 0.0 and
     * a missing flag stays false.
     */
    @SerializedName("from_lat")
    var fromLat: Double = 0.toDouble()

    @SerializedName("from_lng")
    var fromLng: Double = 0.toDouble()

    @SerializedName("from")
    var from: String? = null

    @SerializedName("to_lat")
    var toLat: Double = 0.toDouble()

    @SerializedName("to_lng")
    var toLng: Double = 0.toDouble()

    @SerializedName("to")
    var to: String? = null

    @SerializedName("time_mode")
    var timeMode: String? = null

    @SerializedName("date_time")
    var dateTime: String? = null

    @SerializedName("notify_by_sms")
    var notifyBySms: Boolean = false

    @SerializedName("notify_by_email")
    var notifyByEmail: Boolean = false
}
