/*
 * Gson reads a service provider's uid and name from the PascalCase ServiceProviderUid and Name
 * keys.
 */
package norsanex.model.journey

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class ServiceProvider : Serializable {

    @SerializedName("ServiceProviderUid")
    var serviceProviderUid: String? = null

    @SerializedName("Name")
    var name: String? = null
}
