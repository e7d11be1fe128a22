/*
 * Gson-mapped pair of FirstLeg and LastLeg numbers, null when missing.
 */
package norsanex.model.journey

import com.google.gson.annotations.SerializedName

class SubJourney {

    @SerializedName("FirstLeg")
    var firstLeg: Int? = null

    @SerializedName("LastLeg")
    var lastLeg: Int? = null

}
