/*
 * Holds a banner record mapped by Gson. Title, message and url each come as two nullable variants,
 * one with the en suffix and one with the cy suffix.
 */
package norsanex.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class BannerApiModel : Serializable {
    @SerializedName("id")
    var id: Int? = null

    @SerializedName("title_en")
    var titleEn: String? = null

    @SerializedName("title_cy")
    var titleCy: String? = null

    @SerializedName("message_en")
    var messageEn: String? = null

    @SerializedName("message_cy")
    var messageCy: String? = null

    @SerializedName("url_en")
    var urlEn: String? = null

    @SerializedName("url_cy")
    var urlCy: String? = null
}
