package norsanex.domain.favourites

import com.google.gson.annotations.SerializedName

/**
 * reference is the stop's short name and data its stop uid, as createFavouriteBusStop sends them.
 */
class FavouriteBusStop {

    @SerializedName("id")
    var id: Int? = null

    @SerializedName("reference")
    var reference: String? = null

    @SerializedName("data")
    var data: String? = null

    @SerializedName("notify_by_sms")
    var notifyBySms: Boolean = false

    @SerializedName("notify_by_email")
    var notifyByEmail: Boolean = false
}
