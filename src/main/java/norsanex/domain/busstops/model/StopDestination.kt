/*
 * Gson model naming a destination stop by uid, name and code; each field is null when absent.
 */
package norsanex.domain.busstops.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class StopDestination : Serializable {
    @SerializedName("StopUid")
    var stopUid: String? = null
    @SerializedName("Name")
    var name: String? = null
    @SerializedName("Code")
    var code: String? = null
}
