package norsanex.model.journey

import com.google.gson.annotations.SerializedName

/**
 * A fare's price, for example {"Amount":"3.30","CurrencyId":"GBP"}.
 */
class FarePrice {

    @SerializedName("Amount")
    var amount: String? = null

    @SerializedName("CurrencyId")
    var currency: String? = null
}
