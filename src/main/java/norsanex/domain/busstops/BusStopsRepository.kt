/*
 * Fetches nearby bus stops and a stop's timetable through ApiHandler, and hands each result to
 * callers as LiveData. Each method creates a fresh MutableLiveData, sets it to loading, starts the
 * request with the language id from prefs, and returns the LiveData at once. The callback later
 * replaces that value with success or error. On success the body text is parsed, the object under
 * response then data is pulled out, and Gson maps it onto the model class.
 */
package norsanex.domain.busstops

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import norsanex.domain.busstops.model.BusStopTimetableResponse
import norsanex.domain.busstops.model.BusStopsResponse
import norsanex.util.PrefsManager
import norsanex.util.web.ApiHandler
import norsanex.util.web.ApiResult
import okhttp3.ResponseBody
import org.json.JSONObject

class BusStopsRepository(var application: Application, var prefs: PrefsManager) {
    companion object {
        /**
         * Sent as the stop limit on every getBusStops request, so at most this many stops are
         * asked for.
         */
        const val DEFAULT_BUS_STOPS_LIMIT = 35
    }

    internal var apiHandler = ApiHandler(application)
    private var gson = Gson()

    fun getBusStops(lat: Double, lon: Double): MutableLiveData<ApiResult<BusStopsResponse>> {
        val data = MutableLiveData<ApiResult<BusStopsResponse>>()
        // Loading is set synchronously, so observers see it before any network result; setting
        // value directly means this method must be called on the main thread.
        data.value = ApiResult.loading(null)
        val request =
            apiHandler.api.getBusStops(lat, lon, DEFAULT_BUS_STOPS_LIMIT, prefs.langId)
        apiHandler.request(
            request,
            ApiHandler.NetworkCallback<ResponseBody>().apply {
                success = {

                    val strResponse = JSONObject(it.string()).optJSONObject("response").optJSONObject("data").toString()
                    val response = gson.fromJson(strResponse, BusStopsResponse::class.java)
                    data.value = ApiResult.success(response)
                }
                error = { t ->
                    data.value = ApiResult.error(apiHandler.getErrorMessage(t))
                }
            })
        return data
    }

    fun getBusStopTimetable(
        stopUid: String,
        maxTripCount: Int
    ): MutableLiveData<ApiResult<BusStopTimetableResponse>> {
        val data = MutableLiveData<ApiResult<BusStopTimetableResponse>>()
        data.value = ApiResult.loading(null)
        val request =
            apiHandler.api.getBusStopTimetable(stopUid, maxTripCount, prefs.langId)
        apiHandler.request(
            request,
            ApiHandler.NetworkCallback<ResponseBody>().apply {
                success = {
                    val strResponse = JSONObject(it.string()).optJSONObject("response").optJSONObject("data").toString()
                    val response = gson.fromJson(strResponse, BusStopTimetableResponse::class.java)
                    data.value = ApiResult.success(response)
                }
                error = { t ->
                    data.value = ApiResult.error(apiHandler.getErrorMessage(t))

                }
            })
        return data
    }
}
