package norsanex.domain.authentication

import com.google.gson.annotations.SerializedName

/**
 * The POST user/login body.
 */
class SignInRequest(
    @SerializedName("email")
    val email: String,
    @SerializedName("password")
    val password: String
)
