/*
 * Fetches lookup lists (languages, regions, age ranges, genders, change limits, walk speeds,
 * transport modes, operators, time modes and geocoded addresses) in the language given by
 * prefs.langId and publishes them through LiveData. Each public method builds a call on
 * apiHandler.api and attaches a NetworkCallback. Its success handler maps the ResponseBody and
 * writes the result into a LiveData, while its error handler either shows a toast or posts an
 * ApiResult error. The LiveData is returned at once and filled when the response arrives. Only
 * geocodeAddressBlocking suspends and returns the parsed list directly, sharing the address
 * parsing with geocodeAddress.
 */
package norsanex.domain.home

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.pelvodex.activity.R
import norsanex.model.Address
import norsanex.model.Age
import norsanex.model.Gender
import norsanex.model.Language
import norsanex.model.MaxChangeOption
import norsanex.model.Operator
import norsanex.model.Region
import norsanex.model.TimeMode
import norsanex.model.TransportMode
import norsanex.model.WalkSpeedOption
import norsanex.util.PrefsManager
import norsanex.util.extensions.toast
import norsanex.util.web.ApiHandler
import norsanex.util.web.ApiResult
import norsanex.util.web.JsonMapper
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject

/**
 * LookupsRepository is responsible for handling all lookups related network calls
 *
 * @param application the application instance, required for its context
 * @param prefs the preferences instance, required to access app's prefs
 */
open class LookupsRepository(
        var application: Application,
        var prefs: PrefsManager
) {

    /**
     * This field and the three like it are created on the first call of their getter and then
     * reused. Each later call sends a new request that overwrites the value of the same LiveData,
     * so observers already attached receive the refreshed list.
     */
    private var languagesLiveData: MutableLiveData<List<Language>>? =
            null
    private var maxChangeOptionsLiveData: MutableLiveData<List<MaxChangeOption>>? =
            null
    private var transportModeLiveData: MutableLiveData<List<TransportMode>>? =
            null
    private var walkSpeedOptionsLiveData: MutableLiveData<List<WalkSpeedOption>>? = null

    /**
     * Built once from application when the repository is constructed. It supplies the api, request
     * and getErrorMessage used by every method here.
     */
    private var apiHandler = ApiHandler(application)

    private var jsonMapper = JsonMapper()

    /**
     * Get various languages available
     *
     * @return languages in a LiveData
     */
    fun getLanguages(): MutableLiveData<List<Language>> {
        // The non-null assertion in the return relies on this lazy creation having run first.
        if (languagesLiveData == null) {
            languagesLiveData = MutableLiveData()
        }
        // langId is read on each call, so a language change in prefs applies from the next request
        // onward.
        val call = apiHandler.api.getLanguages(prefs.langId)
        val networkCallback = ApiHandler.NetworkCallback<ResponseBody>()
        networkCallback.setSuccess {
            val languages = jsonMapper.getLanguages(it)
            // Puts a placeholder with an empty id and a hint label at index 0, e.g. three
            // languages from the server become a list of four with the hint first. This needs
            // jsonMapper to return a mutable list.
            languages.add(0, Language("", application.getString(R.string.create_account__language)))
            languagesLiveData?.value = languages
        }
        // A failure only shows a toast. The LiveData keeps its previous value, which is null on
        // the first load, so observers get no update.
        networkCallback.setError { application.toast(apiHandler.getErrorMessage(it)) }
        apiHandler.request(call, networkCallback)

        // Returned before the response arrives; the value is set later from the success callback.
        return languagesLiveData!!
    }

    /**
     * Get various regions available
     *
     * @return regions in a LiveData
     */
    fun getRegions(): MutableLiveData<List<Region>> {
        // Unlike languages, a fresh LiveData is made on every call, so each caller observes only
        // its own request.
        val regionLiveData = MutableLiveData<List<Region>>()
        val call = apiHandler.api.getRegions(prefs.langId)
        val networkCallback = ApiHandler.NetworkCallback<ResponseBody>()
        networkCallback.setSuccess {
            val regions = jsonMapper.getRegions(it)
            // Same placeholder pattern as languages, so a selector can show the hint as its first
            // entry.
            regions.add(0, Region("", application.getString(R.string.create_account__region_hint)))
            regionLiveData.value = regions
        }
        networkCallback.setError { application.toast(apiHandler.getErrorMessage(it)) }
        apiHandler.request(call, networkCallback)
        return regionLiveData
    }

    /**
     * Get various age ranges available
     *
     * @return ageRanges in a LiveData
     */
    fun getAge(): MutableLiveData<List<Age>> {
        val ageLiveData = MutableLiveData<List<Age>>()
        val call = apiHandler.api.getAgeRanges(prefs.langId)
        val networkCallback = ApiHandler.NetworkCallback<ResponseBody>()
        networkCallback.setSuccess {
            val ageList = jsonMapper.getAge(it)
            // Placeholder with empty id at index 0, followed by the server's age ranges.
            ageList.add(0, Age("", application.getString(R.string.create_account__age_hint)))
            ageLiveData.value = ageList
        }
        networkCallback.setError { application.toast(apiHandler.getErrorMessage(it)) }
        apiHandler.request(call, networkCallback)
        return ageLiveData
    }

    /**
     * Get gender available
     *
     * @return gender in a LiveData
     */
    fun getGender(): MutableLiveData<List<Gender>> {
        val genderLiveData = MutableLiveData<List<Gender>>()
        val call = apiHandler.api.getGender(prefs.langId)
        val networkCallback = ApiHandler.NetworkCallback<ResponseBody>()
        networkCallback.setSuccess {
            val genderList = jsonMapper.getGenderList(it)
            // Placeholder with empty id at index 0, followed by the server's genders.
            genderList.add(0, Gender("", application.getString(R.string.create_account__gender_hint)))
            genderLiveData.value = genderList
        }
        networkCallback.setError { application.toast(apiHandler.getErrorMessage(it)) }
        apiHandler.request(call, networkCallback)
        return genderLiveData
    }

    /**
     * Get maxChangeOptions
     *
     * @return maxChangeOptions LiveData
     */
    fun getMaxChangeOptions(): MutableLiveData<List<MaxChangeOption>> {
        if (maxChangeOptionsLiveData == null) {
            maxChangeOptionsLiveData = MutableLiveData()
        }
        val call = apiHandler.api.getMaxChangeOptions(prefs.langId)
        val networkCallback = ApiHandler.NetworkCallback<ResponseBody>()
        networkCallback.setSuccess {
            val maxChangeOptions = jsonMapper.getMaxChangeOptions(it)
            // No placeholder is inserted here, so the list is exactly what jsonMapper returns.
            maxChangeOptionsLiveData?.value = maxChangeOptions
        }
        networkCallback.setError { application.toast(apiHandler.getErrorMessage(it)) }
        apiHandler.request(call, networkCallback)
        return maxChangeOptionsLiveData!!
    }

    /**
     * Get walkSpeedOptions
     *
     * @return walkSpeedOptions LiveData
     */
    fun getWalkSpeedOptions(): MutableLiveData<List<WalkSpeedOption>> {
        if (walkSpeedOptionsLiveData == null) {
            walkSpeedOptionsLiveData = MutableLiveData()
        }
        val call = apiHandler.api.getWalkSpeedOptions(prefs.langId)
        val networkCallback = ApiHandler.NetworkCallback<ResponseBody>()
        networkCallback.setSuccess {
            // Stored as returned, without a placeholder, into the cached LiveData.
            val walkSpeedOptions = jsonMapper.getWalkSpeedOptions(it)
            walkSpeedOptionsLiveData?.value = walkSpeedOptions
        }
        networkCallback.setError { application.toast(apiHandler.getErrorMessage(it)) }
        apiHandler.request(call, networkCallback)
        return walkSpeedOptionsLiveData!!
    }

    /**
     * Get transport modes
     *
     * @return transportModes LiveData
     */
    fun getTransportModes(): MutableLiveData<List<TransportMode>> {
        if (transportModeLiveData == null) {
            transportModeLiveData = MutableLiveData()
        }
        val call = apiHandler.api.getTransportModes(prefs.langId)
        val networkCallback = ApiHandler.NetworkCallback<ResponseBody>()
        networkCallback.setSuccess {
            // Stored as returned, without a placeholder, into the cached LiveData.
            val transportModes = jsonMapper.getTransportModes(it)
            transportModeLiveData?.value = transportModes
        }
        networkCallback.setError { application.toast(apiHandler.getErrorMessage(it)) }
        apiHandler.request(call, networkCallback)
        return transportModeLiveData!!
    }

    /**
     * Search for Operators matching the given query
     */
    fun searchByOperator(query: String): MutableLiveData<ApiResult<List<Operator>>> {
        val operatorLiveData = MutableLiveData<ApiResult<List<Operator>>>()
        // Loading is set synchronously before the request is sent, so observers see it first.
        // Because setting value must happen on the main thread in LiveData, this method must be
        // called from there.
        operatorLiveData.value = ApiResult.loading(null)
        val call = apiHandler.api.searchByOperator(query, prefs.langId)
        val networkCallback = ApiHandler.NetworkCallback<ResponseBody>()
        networkCallback.setSuccess {
            val operator = jsonMapper.getOperators(it)
            operatorLiveData.value = ApiResult.success(operator)
        }
        networkCallback.setError {
            // The error goes into the ApiResult instead of a toast, leaving the caller to decide
            // how to present it.
            operatorLiveData.value = ApiResult.error(apiHandler.getErrorMessage(it))
        }
        apiHandler.request(call, networkCallback)
        return operatorLiveData
    }

    /**
     * Get all time modes
     */
    fun getTimeModes(): MutableLiveData<ApiResult<List<TimeMode>>> {
        val timeModeLiveData = MutableLiveData<ApiResult<List<TimeMode>>>()
        timeModeLiveData.value = ApiResult.loading(null)
        val call = apiHandler.api.getTimeModes(prefs.langId)
        val networkCallback = ApiHandler.NetworkCallback<ResponseBody>()
        networkCallback.setSuccess {
            // Sent as a success without any placeholder, replacing the loading state.
            val timeModeList = jsonMapper.getTimeModes(it)
            timeModeLiveData.value = ApiResult.success(timeModeList)
        }
        networkCallback.setError {
            timeModeLiveData.value = ApiResult.error(apiHandler.getErrorMessage(it))
        }
        apiHandler.request(call, networkCallback)
        return timeModeLiveData
    }

    /**
     * Get a LiveData that emits array of addresses for given query/search term
     */
    fun geocodeAddress(query: String): MutableLiveData<ApiResult<List<Address>>> {
        val addressesLiveData = MutableLiveData<ApiResult<List<Address>>>()
        addressesLiveData.value = ApiResult.loading(null)
        val call = apiHandler.api.geocodeLocalityAsync(query, prefs.langId)
        val networkCallback = ApiHandler.NetworkCallback<ResponseBody>()
        networkCallback.setSuccess {
            // Address parsing is done here, not by jsonMapper. Calling string() reads the whole
            // body, so the body is read only once.
            try {
                val addresses = getAddressesFromResponse(it.string())
                addressesLiveData.value = ApiResult.success(addresses)
            } catch (e: JSONException) {
                // A malformed JSON body becomes an error that carries the server-error string
                // resource rather than the API's message.
                addressesLiveData.value = ApiResult.error(R.string.alert_server_error)
            }
        }
        networkCallback.setError {
            addressesLiveData.value = ApiResult.error(apiHandler.getErrorMessage(it))
        }
        apiHandler.request(call, networkCallback)
        return addressesLiveData
    }

    /**
     * Geocode address blocking
     */
    suspend fun geocodeAddressBlocking(query: String): List<Address> {
        val call = apiHandler.api.geocodeLocalityAsync(query, prefs.langId)
        // Suspends until the response is available. Nothing here catches failures, so exceptions
        // from the call or from parsing reach the caller; there is no toast and no ApiResult.
        val response = call.await()
        return getAddressesFromResponse(response.string())
    }

    /**
     * Parse addresses from given JSON string
     */
    private fun getAddressesFromResponse(response: String): List<Address> {
        // json parse
        val responseObj = JSONObject(response).optJSONObject("response")
        // Expects a body shaped like {"response":{"data":[...]}}. The data array is turned back
        // into text so Gson can map it.
        val data = responseObj.optJSONArray("data")
        // The anonymous TypeToken subclass keeps the generic List<Address> type, which erasure
        // would otherwise lose, so Gson builds Address objects.
        val addressListType = object : TypeToken<List<Address>>() {}.type

        // map to POJO using Gson
        return Gson().fromJson(data.toString(), addressListType)
    }

}
