package norsanex.model.journey

import com.google.gson.annotations.SerializedName

/**
 * A fare (by JourneyFare id) valid for the part of the journey that subJourney spans.
 */
class ValidFare {

    @SerializedName("Id")
    var id: Int? = null

    @SerializedName("SubJourney")
    var subJourney: SubJourney? = null
}
