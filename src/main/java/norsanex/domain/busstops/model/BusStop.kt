/*
 * Gson model of one transit stop, Serializable so it can be written with Java serialization. Every
 * field, including position and bearing, is kept as a string, so any numeric or coordinate parsing
 * is left to the reader.
 */
package norsanex.domain.busstops.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class BusStop : Serializable {
    @SerializedName("SourceIds")
    var sourceIds: List<BusStopSourceId>? = null
    @SerializedName("StopUid")
    var stopUid: String? = null
    @SerializedName("SupportedModes")
    var supportedModes: String? = null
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
