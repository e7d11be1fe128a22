package norsanex.model

import com.google.gson.annotations.SerializedName

/**
 * Filled by JsonMapper.getUser and sent by Gson as the PATCH user/current body. Gson leaves null
 * fields out, so a patch carries only the fields that were set.
 */
class User {

    @SerializedName("id")
    var id: Int? = null

    @SerializedName("email")
    var email: String? = null

    @SerializedName("first_name")
    var firstName: String? = null

    @SerializedName("last_name")
    var lastName: String? = null

    @SerializedName("phone")
    var phone: String? = null

    @SerializedName("status")
    var status: Int? = null

    @SerializedName("status_level")
    var statusLevel: String? = null

    @SerializedName("created")
    var created: String? = null

    @SerializedName("language")
    var language: String? = null

    @SerializedName("password")
    var password: String? = null
}
