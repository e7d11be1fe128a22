/*
 * Gson model of the request echo that the nearby-stops payload carries under Request; each field
 * is null when the key is absent.
 */
package norsanex.domain.busstops.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class BusStopRequestData: Serializable {
    @SerializedName("DataSet")
    var dataSet: String? = null
    @SerializedName("MaximumDistanceInMetres")
    var maximumDistanceInMetres: Int? = null
    @SerializedName("GeoCoordinate")
    var geoCoordinate: String? = null
    @SerializedName("MaximumStopsToReturn")
    var maximumStopsToReturn: Int? = null
    @SerializedName("ApiKey")
    var apiKey: String? = null

}
