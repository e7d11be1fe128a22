/*
 * Nearby-stops payload: the echoed request and the stop paths, kept in the order the service sends
 * them.
 */
package norsanex.domain.busstops.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class BusStopsResponse : Serializable {
    @SerializedName("Request")
    var requestData: BusStopRequestData? = null

    @SerializedName("TransitStopPaths")
    var stopPaths: List<BusStopPath>? = null
}
