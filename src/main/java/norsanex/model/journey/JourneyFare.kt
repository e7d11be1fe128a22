package norsanex.model.journey

import com.google.gson.annotations.SerializedName

/**
 * One entry of the planner's "Fares"; ValidFare.id refers to id.
 */
class JourneyFare {

    @SerializedName("Id")
    var id: Int? = null

    @SerializedName("Description")
    var description: String? = null

    @SerializedName("Price")
    var price: FarePrice? = null
}
