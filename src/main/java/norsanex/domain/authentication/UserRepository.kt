/*
 * Wraps the remote sign-in, sign-up, user, preferences and banner endpoints so that each call
 * returns a MutableLiveData of ApiResult for the caller to observe. Each method builds a call from
 * apiHandler.api or apiHandler.bannerApi and hands it to apiHandler.request with a callback. The
 * callback's success and error lambdas set the LiveData value. The language id and, for user
 * endpoints, the auth token are read from prefs when the call is built, so signIn must have stored
 * a token before those calls can carry it. Successful user and preference responses are cached in
 * loggedUserData and userPreferences.
 */
package norsanex.domain.authentication

import androidx.lifecycle.MutableLiveData
import com.pelvodex.activity.R
import java.net.UnknownHostException
import norsanex.model.BannerApiModel
import norsanex.model.User
import norsanex.model.UserPreferences
import norsanex.util.PrefsManager
import norsanex.util.web.ApiHandler
import norsanex.util.web.ApiResult
import norsanex.util.web.JsonMapper
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.HttpException

open class UserRepository(
    private val apiHandler: ApiHandler,
    var prefs: PrefsManager
) {

    /**
     * The last user parsed by fetchUserData or patchUser; it stays null until one of them
     * succeeds, and only this class can set it.
     */
    var loggedUserData: User? = null
        private set
    /**
     * The last preferences parsed by fetchUserPreferences or patchUserPreferences; it stays null
     * until one of them succeeds.
     */
    var userPreferences: UserPreferences? = null
        private set
    private val jsonMapper = JsonMapper()

    fun signIn(email: String, password: String): MutableLiveData<ApiResult<SignInResponse>> {
        val liveData = MutableLiveData<ApiResult<SignInResponse>>()
        // The LiveData starts in the loading state, and one of the callbacks below later replaces
        // that value with success or error.
        liveData.value = ApiResult.loading(null)

        val request = SignInRequest(email, password)
        val call = apiHandler.api.signIn(request, prefs.langId)

        apiHandler.request(call, ApiHandler.NetworkCallback<ResponseBody>().apply {
            success = {
                try {
                    // The body stream is read once with it.string(); a body that is not valid JSON
                    // makes the JSONObject constructor throw, which is reported as a generic
                    // server error.
                    val result = SignInResponse(
                        JSONObject(it.string())
                            .optJSONObject("response")
                            .optJSONObject("data")
                            .optString("token")
                    )
                    // The token is saved before success is posted, so an observer that reacts to
                    // success by calling fetchUserData already gets the new token from prefs.
                    prefs.authToken = result.token

                    liveData.value = ApiResult.success(result)
                } catch (e: JSONException) {
                    liveData.value = ApiResult.error(R.string.alert_server_error)
                }
            }
            // Transport and HTTP failures are turned into a message by apiHandler.getErrorMessage,
            // unlike signUp, which maps them itself.
            error = {
                liveData.value = ApiResult.error(apiHandler.getErrorMessage(it))
            }
        })

        return liveData
    }

    fun signUp(signUpRequest: SignUpRequest): MutableLiveData<ApiResult<SignUpResponse>> {
        val liveData = MutableLiveData<ApiResult<SignUpResponse>>()
        liveData.value = ApiResult.loading(null)

        val call = apiHandler.api.signUp(signUpRequest, prefs.langId)
        apiHandler.request(call, ApiHandler.NetworkCallback<ResponseBody>().apply {
            success = {
                try {
                    val json = JSONObject(it.string())
                        .optJSONObject("response")
                        .optJSONObject("data")
                    val result = SignUpResponse()
                    // Missing numeric fields fall back to 0, because optInt is used for both id
                    // and status.
                    result.id = json.optInt("id", 0)
                    result.email = json.optString("email")
                    result.firstName = json.optString("first_name")
                    result.lastName = json.optString("last_name")
                    result.phone = json.optString("phone")
                    result.status = json.optInt("status")
                    result.statusLevel = json.optString("status_level")
                    result.created = json.optString("created")
                    result.language = json.optString("language")

                    liveData.value = ApiResult.success(result)
                } catch (e: JSONException) {
                    liveData.value = ApiResult.error(R.string.alert_server_error)
                }
            }
            // Sign-up errors are mapped here rather than through getErrorMessage, so that the
            // server's validation messages can be recognised.
            error = {
                when(it) {
                    is UnknownHostException -> liveData.value = ApiResult.error(R.string.alert_no_connection)
                    is HttpException -> {
                        // Map the server's validation messages to user-facing errors
                        try {
                            // The messages object is reached with safe calls, so a missing
                            // response or messages key leaves json null and falls through to the
                            // generic server error.
                            val json = JSONObject(it.response()?.errorBody()?.string())
                                .optJSONObject("response")
                                ?.optJSONObject("messages")
                            // The branches are tested in order. For example, a body whose field
                            // object has a telephone_number array and whose generic object has a
                            // non-blank email is reported as a phone error, not as an email
                            // already in use.
                            when {
                                json?.optJSONObject("field")?.optJSONArray("telephone_number") != null -> liveData.value = ApiResult.error(R.string.alert_sign_up_phone_number_incorrect)
                                // When any link in the chain is null, isNullOrBlank is true, so
                                // this branch is taken only when a non-blank email message exists.
                                !json?.optJSONObject("generic")?.optString("email").isNullOrBlank() -> liveData.value = ApiResult.error(R.string.create_account__error_email_already_in_use)
                                else -> liveData.value = ApiResult.error(R.string.alert_server_error)
                            }
                        } catch (e: JSONException) {
                            liveData.value = ApiResult.error(R.string.alert_server_error)
                        }
                    }
                    else -> liveData.value = ApiResult.error(R.string.alert_server_error)
                }
            }
        })

        return liveData
    }

    fun fetchUserData(): MutableLiveData<ApiResult<User>> {
        // Unlike the sign-in and patch methods, no loading value is set here, so the LiveData has
        // no value until a callback sets one.
        val liveData = MutableLiveData<ApiResult<User>>()

        // The token and language are taken from prefs now, so a later sign-in does not change this
        // call.
        val call = apiHandler.api.getUser(prefs.authToken, prefs.langId)
        apiHandler.request(call, ApiHandler.NetworkCallback<ResponseBody>().apply {
            // The cache is updated before the value is posted, so observers that read
            // loggedUserData see the same user.
            success = {
                loggedUserData = jsonMapper.getUser(it)
                liveData.value = ApiResult.success(loggedUserData)
            }
            error = {
                liveData.value = ApiResult.error(apiHandler.getErrorMessage(it))
            }
        })

        return liveData
    }

    fun fetchUserPreferences(): MutableLiveData<ApiResult<UserPreferences>> {
        val liveData = MutableLiveData<ApiResult<UserPreferences>>()

        val call = apiHandler.api.getUserPreferences(prefs.authToken, prefs.langId)
        apiHandler.request(call, ApiHandler.NetworkCallback<ResponseBody>().apply {
            success = {
                userPreferences = jsonMapper.getUserPreferences(it)
                liveData.value = ApiResult.success(userPreferences)
            }
            error = {
                liveData.value = ApiResult.error(apiHandler.getErrorMessage(it))
            }
        })

        return liveData
    }

    /**
     * The server's response, not the request object, becomes the cached user.
     */
    fun patchUser(request: User): MutableLiveData<ApiResult<User>> {
        val liveData = MutableLiveData<ApiResult<User>>()
        liveData.value = ApiResult.loading(null)

        val call = apiHandler.api.patchUser(request, prefs.authToken, prefs.langId)
        apiHandler.request(call, ApiHandler.NetworkCallback<ResponseBody>().apply {
            success = {
                loggedUserData = jsonMapper.getUser(it)
                liveData.value = ApiResult.success(loggedUserData)
            }
            error = {
                liveData.value = ApiResult.error(apiHandler.getErrorMessage(it))
            }
        })

        return liveData
    }

    /**
     * This mirrors patchUser: the parsed response replaces userPreferences before success is
     * posted.
     */
    fun patchUserPreferences(request: UserPreferences): MutableLiveData<ApiResult<UserPreferences>> {
        val liveData = MutableLiveData<ApiResult<UserPreferences>>()
        liveData.value = ApiResult.loading(null)

        val call = apiHandler.api.patchUserPreferences(request, prefs.authToken, prefs.langId)
        apiHandler.request(call, ApiHandler.NetworkCallback<ResponseBody>().apply {
            success = {
                userPreferences = jsonMapper.getUserPreferences(it)
                liveData.value = ApiResult.success(userPreferences)
            }
            error = {
                liveData.value = ApiResult.error(apiHandler.getErrorMessage(it))
            }
        })

        return liveData
    }

    fun fetchBannerApi(): MutableLiveData<ApiResult<List<BannerApiModel>>> {
        val liveData = MutableLiveData<ApiResult<List<BannerApiModel>>>()

        // The banner call goes through the separate bannerApi and sends neither the auth token nor
        // the language id.
        val call = apiHandler.bannerApi.fetchBannerApi()
        apiHandler.request(call, ApiHandler.NetworkCallback<ResponseBody>().apply {
            success = {
                val bannerApiModelList = jsonMapper.getBanners(it)
                liveData.value = ApiResult.success(bannerApiModelList)
            }
            error = {
                liveData.value = ApiResult.error(apiHandler.getErrorMessage(it))
            }
        })
        return liveData
    }
}
