/*
 * Plans journeys through the web API and reads and saves recently used addresses in a local
 * database. Each planning call returns a new MutableLiveData that starts in loading and is later
 * set by the ApiHandler callback. On success it holds the parsed JourneyResponse, and on failure
 * it holds the handler's error message. Both planning calls share one parser that keeps only the
 * data object of the response envelope. Address storage goes through a DAO that may be null: then
 * reads return null and saves write nothing.
 */
package norsanex.domain.journeyplanner

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.google.gson.Gson

import norsanex.model.Address
import norsanex.model.RecentAddress
import norsanex.util.PrefsManager
import norsanex.util.db.RecentAddressDao
import norsanex.util.db.TravelineDatabase
import norsanex.util.web.ApiHandler
import norsanex.util.web.ApiResult
import norsanex.util.web.JsonMapper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import okhttp3.ResponseBody

import org.json.JSONObject

class JourneyRepository(var application: Application, var prefs: PrefsManager) {
    internal var apiHandler: ApiHandler = ApiHandler(application)
    private var jsonMapper: JsonMapper = JsonMapper()
    private var gson = Gson()
    /**
     * Null when getInstance returns null, which is why every use below goes through ?.
     */
    private var recentAddressesDao: RecentAddressDao? = TravelineDatabase.getInstance(application)?.travelineDao()

    /**
     * Callers must handle a null result when the database is unavailable.
     */
    fun getRecentAddresses(): LiveData<List<RecentAddress>>? {
        return recentAddressesDao?.getAllRecentAddresses()
    }

    fun planJourney(journey: JourneyRequest?): MutableLiveData<ApiResult<JourneyResponse?>> {
        val journeyPlannerResponse = MutableLiveData<ApiResult<JourneyResponse?>>()
        // Set before the request is sent, so an observer attached to the returned LiveData sees
        // loading first.
        journeyPlannerResponse.value = ApiResult.loading(null)

        // Every request field is read with ?., so a null journey sends null for all of them; only
        // langId comes from prefs.
        val request = apiHandler.api.planJourney(
            journey?.fromLat,
            journey?.fromLon,
            journey?.toLat,
            journey?.toLon,
            journey?.timeMode,
            journey?.maxChanges,
            journey?.walkSpeed,
            journey?.dateTime,
            journey?.transportMode,
            journey?.servicesProviders,
            journey?.restrictedMobility,
            journey?.maxWalkingDistance,
            prefs.langId,
        )

        this.apiHandler.request(
            request,
            ApiHandler.NetworkCallback<ResponseBody>().apply {
                success = {
                    val journeyResponse = getJourneyResponse(it)
                    journeyPlannerResponse.value = ApiResult.success(journeyResponse)
                }
                error = {
                    journeyPlannerResponse.value = ApiResult.error(apiHandler.getErrorMessage(it))
                }
            },
        )

        return journeyPlannerResponse
    }

    /**
     * Unwraps the envelope, e.g. {"response":{"data":{...}}} maps just the inner data object with
     * Gson. ResponseBody.string() consumes the body, so this runs once per response.
     */
    private fun getJourneyResponse(result: ResponseBody): JourneyResponse {
        val json =
            JSONObject(result.string()).optJSONObject("response").optJSONObject("data").toString()

        return gson.fromJson(json, JourneyResponse::class.java)
    }

    /**
     * Sends only the two coordinate pairs and langId. It follows the same loading-then-result
     * sequence and uses the same parser as planJourney.
     */
    fun planWalkingJourney(journey: JourneyRequest?): MutableLiveData<ApiResult<JourneyResponse?>> {
        val journeyPlannerResponse = MutableLiveData<ApiResult<JourneyResponse?>>()
        journeyPlannerResponse.value = ApiResult.loading(null)

        val request = apiHandler.api.planWalkingJourney(
            journey?.fromLat,
            journey?.fromLon,
            journey?.toLat,
            journey?.toLon,
            prefs.langId,
        )

        this.apiHandler.request(
            request,
            ApiHandler.NetworkCallback<ResponseBody>().apply {
                success = {
                    val journeyResponse = getJourneyResponse(it)
                    journeyPlannerResponse.value = ApiResult.success(journeyResponse)
                }
                error = {
                    journeyPlannerResponse.value = ApiResult.error(apiHandler.getErrorMessage(it))
                }
            },
        )

        return journeyPlannerResponse
    }

    /**
     * The insert runs on Dispatchers.Default, off the caller's thread. The returned Job lets
     * callers wait for it or cancel it, and with a null DAO it completes without writing.
     */
    fun saveRecentAddress(address: Address): Job {
        val recentAddress = RecentAddress(address)
        return CoroutineScope(Dispatchers.Default).launch {
            recentAddressesDao?.insert(recentAddress)
        }
    }
}
