/*
 * Gives bus stop screens stop search, timetables, address geocoding and favourite creation, and
 * forwards each call to a repository from RepositoryFactory. Every method returns the repository's
 * LiveData of ApiResult unchanged, so the repositories decide the loading, success and error
 * states. It implements LifecycleObserver so that a fragment can add it to its lifecycle, as the
 * timetable fragment does.
 */
package norsanex.domain.busstops

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import norsanex.domain.busstops.model.BusStopTimetableResponse
import norsanex.domain.busstops.model.BusStopsResponse
import norsanex.domain.favourites.FavouriteBusStop
import norsanex.domain.favourites.FavouritesRepository
import norsanex.domain.home.LookupsRepository
import norsanex.model.Address
import norsanex.util.db.RepositoryFactory
import norsanex.util.web.ApiResult

class BusStopViewModel(application: Application) : AndroidViewModel(application), LifecycleObserver {
    /**
     * Each repository is created once per view model from the application.
     */
    private val lookupsRepository = RepositoryFactory.lookUpsRepository(application)
    private val busStopRepository = RepositoryFactory.busStopsRepository(application)
    private val favouritesRepository = RepositoryFactory.favouritesRepository(application)

    fun getBusStops(lat: Double, lon: Double): MutableLiveData<ApiResult<BusStopsResponse>> =
        busStopRepository.getBusStops(lat, lon)


    /**
     * When callers omit maxTripCount, at most 35 trips are requested; the timetable fragment
     * relies on this default.
     */
    fun getBusStopTimetable(
        stopUid: String,
        maxTripCount: Int = 35
    ): MutableLiveData<ApiResult<BusStopTimetableResponse>> =
        busStopRepository.getBusStopTimetable(stopUid, maxTripCount)

    /**
     * returns list of [Address] objects for specified [query] string
     *
     * @param query the string address user searches
     */
    fun geocodeAddress(query: String): MutableLiveData<ApiResult<List<Address>>> =
        lookupsRepository.geocodeAddress(query)


    /**
     * The argument order is reference, then id; the timetable fragment passes its short title and
     * the stop uid.
     */
    fun createBusStopFavourite(reference: String,id : String): MutableLiveData<ApiResult<FavouriteBusStop>> =
        favouritesRepository.createFavouriteBusStop(reference,id)
}
