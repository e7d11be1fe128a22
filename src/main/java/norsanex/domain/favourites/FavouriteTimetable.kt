/*
 * Carries a saved timetable favourite as nullable strings plus two notification flags, each mapped
 * by Gson to the snake_case key its annotation names.
 */
package norsanex.domain.favourites

import com.google.gson.annotations.SerializedName

/**
 * Keys as createFavouriteTimetable sends them.
 */
class FavouriteTimetable {

    @SerializedName("id")
    var id: Int? = null

    @SerializedName("description")
    var description: String? = null

    @SerializedName("service")
    var service: String? = null

    @SerializedName("route_code")
    var routeCode: String? = null

    @SerializedName("direction")
    var direction: String? = null

    @SerializedName("timetable_key")
    var timetableKey: String? = null

    /**
     * Non-null flags that default to false, so a new favourite asks for no SMS or email notices
     * until one is set.
     */
    @SerializedName("notify_by_sms")
    var notifyBySms: Boolean = false

    @SerializedName("notify_by_email")
    var notifyByEmail: Boolean = false
}
