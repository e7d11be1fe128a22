/*
 * Gson maps the JSON arrays Journeys, Fares and ServiceProviderReferenceData onto these lists. A
 * list stays null when its key is missing.
 */
package norsanex.domain.journeyplanner

import com.google.gson.annotations.SerializedName
import norsanex.model.journey.JourneyFare
import norsanex.model.journey.JourneyModel
import norsanex.model.journey.ServiceProvider

class JourneyResponse {
    @SerializedName("Journeys")
    var journeys: List<JourneyModel>? = null

    @SerializedName("Fares")
    var fares: List<JourneyFare>? = null

    @SerializedName("ServiceProviderReferenceData")
    var services: List<ServiceProvider>? = null
}
