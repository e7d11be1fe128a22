/*
 * Holds user preference values that Gson maps from snake_case JSON keys. Every field is nullable
 * and stays null when its key is absent.
 */
package norsanex.model

import com.google.gson.annotations.SerializedName

class UserPreferences {

    @SerializedName("walk_speed")
    var walkSpeed: String? = null

    @SerializedName("transport_modes")
    var transportModes: String? = null

    /**
     * Whole metres, read from the max_walk_distance_in_metres key.
     */
    @SerializedName("max_walk_distance_in_metres")
    var maxWalkDistanceInMetres: Int? = null

    @SerializedName("max_changes")
    var maxChanges: String? = null

    @SerializedName("alerts_status")
    var alertsStatus: Int? = null

    @SerializedName("mobile_timetable_grid_view")
    var mobileTimetableGridView: Int? = null

    /**
     * Mapped from the user_id key, although the property is named id.
     */
    @SerializedName("user_id")
    var id: Int? = null

}
