/*
 * Holds address data, with Gson mapping each snake_case JSON key to a nullable property. The class
 * is Serializable, so it can travel in a Bundle or Intent. It can be built empty, from a name and
 * coordinates, or copied from a RecentAddress.
 */
package norsanex.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

open class Address : Serializable {
    @SerializedName("naptan_id")
    var naptanId: String? = null

    @SerializedName("weighting")
    var weighting: Int? = null

    @SerializedName("actual_name")
    var actualName: String? = null

    @SerializedName("latitude")
    var latitude: Double? = null

    @SerializedName("longitude")
    var longitude: Double? = null

    @SerializedName("localz_id")
    var localzId: Int? = null

    @SerializedName("name")
    var name: String? = null

    @SerializedName("actual_area")
    var actualArea: String? = null

    @SerializedName("actual_county")
    var actualCounty: String? = null

    @SerializedName("category")
    var category: String? = null

    constructor() {}
    constructor(actualName: String?, lat: Double?, longitude: Double?) {
        this.actualName = actualName
        latitude = lat
        this.longitude = longitude
    }

    /**
     * Copies the recent address id into localzId. naptanId and weighting are not copied and stay
     * null.
     */
    constructor(recentAddress: RecentAddress) {
        localzId = recentAddress.id
        name = recentAddress.name
        actualName = recentAddress.actualName
        actualArea = recentAddress.actualArea
        actualCounty = recentAddress.actualCounty
        category = recentAddress.category
        latitude = recentAddress.latitude
        longitude = recentAddress.longitude
    }

    /**
     * Falls back to an empty string when actualName is null.
     */
    override fun toString(): String = actualName ?: ""
}
