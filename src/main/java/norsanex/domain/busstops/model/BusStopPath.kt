/*
 * One nearby-stops entry: a stop plus the distance and duration the service returns for it; either
 * number is null when absent.
 */
package norsanex.domain.busstops.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class BusStopPath : Serializable {
    @SerializedName("TransitStop")
    var busStop: BusStop? = null

    @SerializedName("Distance")
    var distance: Int? = null

    @SerializedName("Duration")
    var duration: Int? = null
}
