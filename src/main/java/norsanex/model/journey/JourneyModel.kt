/*
 * Gson-mapped journey result; each annotated property reads the JSON key named in its annotation
 * and stays null when that key is absent, with legs holding per-leg detail.
 */
package norsanex.model.journey

import com.google.gson.annotations.SerializedName

class JourneyModel {

    @SerializedName("ArriveTime")
    var arriveTime: String? = null

    @SerializedName("ChangeCount")
    var changeCount: Int? = null

    @SerializedName("DepartTime")
    var departTime: String? = null

    @SerializedName("DestinationLocationId")
    var destinationLocationId: String? = null

    @SerializedName("DurationMinutes")
    var durationMinutes: String? = null

    @SerializedName("Id")
    var id: Int? = null

    @SerializedName("Legs")
    var legs: List<LegModel>? = null

    @SerializedName("OriginLocationId")
    var originLocationId: Int? = null

    @SerializedName("TotalWaitTimeMinutes")
    var totalWaitTimeMinutes: Int? = null

    @SerializedName("ValidFares")
    var validFares: List<ValidFare>? = null

    /**
     * Unannotated, so Gson matches the key journeyModes; it starts as an empty list, not null.
     */
    var journeyModes: MutableList<JourneyMode> = ArrayList()

}
