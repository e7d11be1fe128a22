/*
 * Holds a new account's fields as mutable properties that a caller sets one by one before Gson
 * serializes the object, each under the snake_case key its annotation names.
 */
package norsanex.domain.authentication

import com.google.gson.annotations.SerializedName

/**
 * The POST user body. Gson leaves null fields out; the four opt-in flags are 1 when chosen, else 0.
 */
class SignUpRequest {

    @SerializedName("first_name")
    var firstName: String? = null

    @SerializedName("last_name")
    var lastName: String? = null

    @SerializedName("password")
    var password: String? = null

    @SerializedName("email")
    var email: String? = null

    @SerializedName("telephone_number")
    var telephoneNumber: String? = null

    @SerializedName("language")
    var language: String? = null

    @SerializedName("region")
    var region: String? = null

    /**
     * Age is a String, so it goes into the body as text, not as a number.
     */
    @SerializedName("age")
    var age: String? = null

    @SerializedName("gender")
    var gender: String? = null

    /**
     * Unlike the String fields, the four flags are non-null Ints, so each is always in the body,
     * as 0 when never set, and as a number rather than true or false.
     */
    @SerializedName("newsletter")
    var newsletter: Int = 0

    @SerializedName("upcoming_events_in_wales")
    var upcomingEventsInWales: Int = 0

    @SerializedName("latest_transport_news")
    var latestTransportNews: Int = 0

    @SerializedName("traveline_cymru_updates")
    var travelineCymruUpdates: Int = 0
}
