/*
 * Wraps the server's favourites endpoints for journeys, bus stops and timetables, and turns each
 * call into a MutableLiveData holding an ApiResult. Each method builds a request from
 * apiHandler.api with the stored auth token and language id, and attaches a NetworkCallback whose
 * handlers write success or error into the LiveData. It then passes both to apiHandler.request and
 * returns the LiveData before the result arrives. Fetch, patch and create callbacks take the
 * response.data value out of the JSON body and map it with Gson, while delete callbacks hand back
 * the raw body. The journey and bus stop list fetches reuse one cached LiveData each, while every
 * other call gets a fresh one.
 */
package norsanex.domain.favourites

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.pelvodex.activity.R
import norsanex.domain.journeyplanner.JourneyRequest
import norsanex.util.PrefsManager
import norsanex.util.web.ApiHandler
import norsanex.util.web.ApiResult
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject

/**
 * prefs is read each time a request is built, so a changed token or language applies to the next
 * call but not to requests already sent.
 */
class FavouritesRepository(var application: Application, var prefs: PrefsManager) {
    /**
     * Created by the first fetchFavouriteJourneys call and reused afterwards, so observers of an
     * earlier return value also receive the results of later refreshes.
     */
    private var favouriteJourneysLiveData: MutableLiveData<ApiResult<List<FavouriteJourney>>>? = null
    /**
     * Cached in the same way as the journey list, but only by fetchFavouriteBusStops.
     */
    private var favouriteBusStopsLiveData: MutableLiveData<ApiResult<List<FavouriteBusStop>>>? = null
    /**
     * Built once from the constructor's application, so assigning a different application
     * afterwards does not rebuild the handler.
     */
    internal val apiHandler: ApiHandler = ApiHandler(application)
    /**
     * One Gson instance serves every parse in this class.
     */
    private val gson = Gson()

    fun fetchFavouriteJourneys(): MutableLiveData<ApiResult<List<FavouriteJourney>>> {
        // The loading state is set only when the LiveData is first created. On a refresh,
        // observers keep the previous success or error until the new callback fires: after a
        // successful first fetch, a second call leaves success(oldList) in place until the new
        // list arrives.
        if (favouriteJourneysLiveData == null) {
            favouriteJourneysLiveData = MutableLiveData()
            favouriteJourneysLiveData!!.value = ApiResult.loading(null)
        }
        val api = apiHandler.api.getFavouriteJourneys(prefs.authToken, prefs.langId)
        val callback = ApiHandler.NetworkCallback<ResponseBody>()
        callback.success = {
            try {
                // string() reads the whole response body. org.json picks out response.data and
                // turns it back into text because Gson parses from that string. A body that is not
                // valid JSON makes the JSONObject constructor throw JSONException.
                val jsonData = JSONObject(it.string())
                    .optJSONObject("response")
                    .optJSONArray("data").toString()

                // The anonymous TypeToken subclass keeps the List element type that erasure would
                // drop, so Gson builds FavouriteJourney objects for each array entry.
                val type = object : TypeToken<List<FavouriteJourney>>() {

                }.type

                val list = gson.fromJson<List<FavouriteJourney>>(jsonData, type)

                favouriteJourneysLiveData?.value = ApiResult.success(list)
            } catch (e: JSONException) {
                // A parse failure reports the fixed server-error string resource rather than a
                // message taken from the handler.
                favouriteJourneysLiveData?.value = ApiResult.error(R.string.alert_server_error)
            }
        }
        callback.error = {
            favouriteJourneysLiveData?.value = ApiResult.error(apiHandler.getErrorMessage(it))
        }
        // The LiveData is returned right after the request is handed off, so callers must observe
        // it rather than read its value at once.
        apiHandler.request(api, callback)
        return favouriteJourneysLiveData!!
    }

    /**
     * Follows the same steps as fetchFavouriteJourneys but fills its own cached LiveData with
     * FavouriteBusStop items.
     */
    fun fetchFavouriteBusStops(): MutableLiveData<ApiResult<List<FavouriteBusStop>>> {
        if (favouriteBusStopsLiveData == null) {
            favouriteBusStopsLiveData = MutableLiveData()
            favouriteBusStopsLiveData!!.value = ApiResult.loading(null)
        }
        val api = apiHandler.api.getFavouriteBusStops(prefs.authToken, prefs.langId)
        val callback = ApiHandler.NetworkCallback<ResponseBody>()
        callback.success = {

            try {
                val jsonData = JSONObject(it.string())
                    .optJSONObject("response")
                    .optJSONArray("data").toString()

                val type = object : TypeToken<List<FavouriteBusStop>>() {

                }.type

                val list = gson.fromJson<List<FavouriteBusStop>>(jsonData, type)

                favouriteBusStopsLiveData?.value = ApiResult.success(list)
            } catch (e: JSONException) {
                favouriteBusStopsLiveData?.value = ApiResult.error(R.string.alert_server_error)
            }
        }
        callback.error = {
            favouriteBusStopsLiveData?.value = ApiResult.error(apiHandler.getErrorMessage(it))
        }
        apiHandler.request(api, callback)
        return favouriteBusStopsLiveData!!
    }

    /**
     * The getter runs on every read, so each access sends a new request and returns a new
     * LiveData. Reading the property twice sends two requests, and each observer only sees the
     * result for the instance it holds.
     */
    val favouriteTimetables: MutableLiveData<ApiResult<List<FavouriteTimetable>>>
        get() {
            val liveData = MutableLiveData<ApiResult<List<FavouriteTimetable>>>()
            liveData.value = ApiResult.loading(null)
            val api = apiHandler.api.getFavouriteTimetables(prefs.authToken, prefs.langId)
            val callback = ApiHandler.NetworkCallback<ResponseBody>()
            callback.success = {
                try {
                    val jsonData = JSONObject(it.string())
                        .optJSONObject("response")
                        .optJSONArray("data").toString()

                    val type = object : TypeToken<List<FavouriteTimetable>>() {

                    }.type

                    val list = gson.fromJson<List<FavouriteTimetable>>(jsonData, type)

                    liveData.value = ApiResult.success(list)
                } catch (e: JSONException) {
                    liveData.value = ApiResult.error(R.string.alert_server_error)
                }
            }
            callback.error = {
                liveData.value = ApiResult.error(apiHandler.getErrorMessage(it))
            }
            apiHandler.request(api, callback)
            return liveData
        }

    /**
     * Sends the two notification flags for the favourite with this id. The updated favourite comes
     * back in response.data as a single object, so it is read with optJSONObject and a plain class
     * instead of a TypeToken. The cached journey list is left untouched, so the fetch must be
     * repeated to show the change there.
     */
    fun patchFavouriteJourney(id: Int, notifyBySms: Boolean, notifyByEmail: Boolean): MutableLiveData<ApiResult<FavouriteJourney>> {
        val liveData = MutableLiveData<ApiResult<FavouriteJourney>>()
        liveData.value = ApiResult.loading(null)
        val api = apiHandler.api.patchFavouriteJourney(id, notifyBySms, notifyByEmail, prefs.authToken, prefs.langId)
        val callback = ApiHandler.NetworkCallback<ResponseBody>()
        callback.success = {

            try {
                val jsonData = JSONObject(it.string())
                    .optJSONObject("response")
                    .optJSONObject("data").toString()

                val data = gson.fromJson(jsonData, FavouriteJourney::class.java)

                liveData.value = ApiResult.success(data)
            } catch (e: JSONException) {
                liveData.value = ApiResult.error(R.string.alert_server_error)
            }
        }
        callback.error = {
            liveData.value = ApiResult.error(apiHandler.getErrorMessage(it))
        }
        apiHandler.request(api, callback)
        return liveData
    }

    /**
     * Same flow as patchFavouriteJourney, returning the updated bus stop. The cached bus stop list
     * is not changed.
     */
    fun patchFavouriteBusStop(id: Int, notifyBySms: Boolean, notifyByEmail: Boolean): MutableLiveData<ApiResult<FavouriteBusStop>> {
        val liveData = MutableLiveData<ApiResult<FavouriteBusStop>>()
        liveData.value = ApiResult.loading(null)
        val api = apiHandler.api.patchFavouriteBusStop(id, notifyBySms, notifyByEmail, prefs.authToken, prefs.langId)
        val callback = ApiHandler.NetworkCallback<ResponseBody>()
        callback.success = {
            try {
                val jsonData = JSONObject(it.string())
                    .optJSONObject("response")
                    .optJSONObject("data").toString()

                val data = gson.fromJson(jsonData, FavouriteBusStop::class.java)

                liveData.value = ApiResult.success(data)
            } catch (e: JSONException) {
                liveData.value = ApiResult.error(R.string.alert_server_error)
            }
        }
        callback.error = {
            liveData.value = ApiResult.error(apiHandler.getErrorMessage(it))
        }
        apiHandler.request(api, callback)
        return liveData
    }

    /**
     * Same flow as patchFavouriteJourney, returning the updated timetable.
     */
    fun patchFavouriteTimetable(id: Int, notifyBySms: Boolean, notifyByEmail: Boolean): MutableLiveData<ApiResult<FavouriteTimetable>> {
        val liveData = MutableLiveData<ApiResult<FavouriteTimetable>>()
        liveData.value = ApiResult.loading(null)
        val api = apiHandler.api.patchFavouriteTimetable(id, notifyBySms, notifyByEmail, prefs.authToken, prefs.langId)
        val callback = ApiHandler.NetworkCallback<ResponseBody>()
        callback.success = {
            try {
                val jsonData = JSONObject(it.string())
                    .optJSONObject("response")
                    .optJSONObject("data").toString()

                val data = gson.fromJson(jsonData, FavouriteTimetable::class.java)

                liveData.value = ApiResult.success(data)
            } catch (e: JSONException) {
                liveData.value = ApiResult.error(R.string.alert_server_error)
            }
        }
        callback.error = {
            liveData.value = ApiResult.error(apiHandler.getErrorMessage(it))
        }
        apiHandler.request(api, callback)
        return liveData
    }

    /**
     * On success the ResponseBody is passed on unread, so the observer may read it, and an OkHttp
     * body can be read only once. The cached journey list still holds the deleted item until it is
     * fetched again.
     */
    fun deleteFavouriteJourney(id: Int): MutableLiveData<ApiResult<ResponseBody>> {
        val liveData = MutableLiveData<ApiResult<ResponseBody>>()
        liveData.value = ApiResult.loading(null)
        val api = apiHandler.api.deleteFavouriteJourney(id, prefs.authToken, prefs.langId)
        val callback = ApiHandler.NetworkCallback<ResponseBody>()
        callback.success = {
            liveData.value = ApiResult.success(it)
        }
        callback.error = {
            liveData.value = ApiResult.error(apiHandler.getErrorMessage(it))
        }
        apiHandler.request(api, callback)
        return liveData
    }

    /**
     * Same as deleteFavouriteJourney, but for a bus stop id.
     */
    fun deleteFavouriteBusStop(id: Int): MutableLiveData<ApiResult<ResponseBody>> {
        val liveData = MutableLiveData<ApiResult<ResponseBody>>()
        liveData.value = ApiResult.loading(null)
        val api = apiHandler.api.deleteFavouriteBusStop(id, prefs.authToken, prefs.langId)
        val callback = ApiHandler.NetworkCallback<ResponseBody>()
        callback.success = {
            liveData.value = ApiResult.success(it)
        }
        callback.error = {
            liveData.value = ApiResult.error(apiHandler.getErrorMessage(it))
        }
        apiHandler.request(api, callback)
        return liveData
    }

    /**
     * Same as deleteFavouriteJourney, but for a timetable id.
     */
    fun deleteFavouriteTimetable(id: Int): MutableLiveData<ApiResult<ResponseBody>> {
        val liveData = MutableLiveData<ApiResult<ResponseBody>>()
        liveData.value = ApiResult.loading(null)
        val api = apiHandler.api.deleteFavouriteTimetable(id, prefs.authToken, prefs.langId)
        val callback = ApiHandler.NetworkCallback<ResponseBody>()
        callback.success = {
            liveData.value = ApiResult.success(it)
        }
        callback.error = {
            liveData.value = ApiResult.error(apiHandler.getErrorMessage(it))
        }
        apiHandler.request(api, callback)
        return liveData
    }

    fun createFavouriteJourney(journeyRequest: JourneyRequest): MutableLiveData<ApiResult<FavouriteJourney>> {
        val liveData = MutableLiveData<ApiResult<FavouriteJourney>>()
        liveData.value = ApiResult.loading(null)
        // Null names and a null dateTime are sent as empty strings, but coordinates pass through
        // as given. A request with no addressTo sends "" for its name and null for both of its
        // coordinates. The two false flags sit just before the auth token, the place where patch
        // calls send notifyBySms and notifyByEmail.
        val api = apiHandler.api.createFavouriteJourney(
                journeyRequest.addressFrom?.actualName ?:"",
                journeyRequest.addressFrom?.latitude,
                journeyRequest.addressFrom?.longitude,
                journeyRequest.addressTo?.actualName ?: "",
                journeyRequest.addressTo?.latitude,
                journeyRequest.addressTo?.longitude,
                journeyRequest.dateTime ?: "",
                journeyRequest.timeMode,
                false,
                false,
                prefs.authToken,
                prefs.langId
        )
        val callback = ApiHandler.NetworkCallback<ResponseBody>()
        callback.success = {
            try {
                val jsonData = JSONObject(it.string())
                        .optJSONObject("response")
                        .optJSONObject("data").toString()

                // The created journey is read from response.data as one object, as in the patch
                // methods.
                val data = gson.fromJson(jsonData, FavouriteJourney::class.java)
                liveData.value = ApiResult.success(data)
            } catch (e: JSONException) {
                liveData.value = ApiResult.error(R.string.alert_server_error)

            }
        }
        callback.error = {
            liveData.value = ApiResult.error(apiHandler.getErrorMessage(it))
        }
        apiHandler.request(api, callback)
        return liveData
    }

    /**
     * reference and id are sent exactly as given. Here id is a String, whereas the patch and
     * delete methods take an Int id.
     */
    fun createFavouriteBusStop(reference: String, id: String): MutableLiveData<ApiResult<FavouriteBusStop>> {
        val liveData = MutableLiveData<ApiResult<FavouriteBusStop>>()
        liveData.value = ApiResult.loading(null)
        // The two false flags occupy the same position before the token as in
        // createFavouriteJourney.
        val api = apiHandler.api.createFavouriteBusStop(
                reference,
                id,
                false,
                false,
                prefs.authToken,
                prefs.langId
        )
        val callback = ApiHandler.NetworkCallback<ResponseBody>()
        callback.success = {
            try {
                val jsonData = JSONObject(it.string())
                        .optJSONObject("response")
                        .optJSONObject("data").toString()

                val data = gson.fromJson(jsonData, FavouriteBusStop::class.java)
                liveData.value = ApiResult.success(data)
            } catch (e: JSONException) {
                liveData.value = ApiResult.error(R.string.alert_server_error)

            }
        }
        callback.error = {
            liveData.value = ApiResult.error(apiHandler.getErrorMessage(it))
        }
        apiHandler.request(api, callback)
        return liveData
    }

    fun createFavouriteTimetable(timetable: FavouriteTimetable) :MutableLiveData<ApiResult<FavouriteTimetable>> {
        val liveData = MutableLiveData<ApiResult<FavouriteTimetable>>()
        liveData.value = ApiResult.loading(null)
        // Every null text field is sent as an empty string. A timetable whose direction is null
        // sends "" for direction, while its other fields go as set.
        val api = apiHandler.api.createFavouriteTimetable(
                timetable.description ?: "",
                timetable.service ?: "",
                timetable.routeCode ?: "",
                timetable.direction ?: "",
                timetable.timetableKey ?: "",
                false,
                false,
                prefs.authToken,
                prefs.langId
        )
        val callback = ApiHandler.NetworkCallback<ResponseBody>()
        callback.success = {
            try {
                val jsonData = JSONObject(it.string())
                        .optJSONObject("response")
                        .optJSONObject("data").toString()

                // The returned object comes from the server response, not from the timetable
                // passed in, so any values the server fills in appear only here.
                val data = gson.fromJson(jsonData, FavouriteTimetable::class.java)
                liveData.value = ApiResult.success(data)
            } catch (e: JSONException) {
                liveData.value = ApiResult.error(R.string.alert_server_error)

            }
        }
        callback.error = {
            liveData.value = ApiResult.error(apiHandler.getErrorMessage(it))
        }
        apiHandler.request(api, callback)
        return liveData
    }
}
