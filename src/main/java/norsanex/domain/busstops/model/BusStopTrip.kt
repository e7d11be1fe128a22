/*
 * Gson model with the same JSON keys as BusStop, but SupportedModes is read as an Int here, so
 * Gson throws on a value that isn't numeric. The other fields stay strings and are null when
 * absent.
 */
package norsanex.domain.busstops.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class BusStopTrip : Serializable {
    @SerializedName("SourceIds")
    var sourceIds: List<BusStopSourceId>? = null
    @SerializedName("StopUid")
    var stopUid: String? = null
    @SerializedName("SupportedModes")
    var supportedModes: Int? = null
    @SerializedName("Description")
    var description: String? = null
    @SerializedName("Routes")
    var routes: String? = null
    @SerializedName("Position")
    var position: String? = null
    @SerializedName("DataSet")
    var dataSet: String? = null
    @SerializedName("Bearing")
    var bearing: String? = null
    @SerializedName("Code")
    var code: String? = null
}
