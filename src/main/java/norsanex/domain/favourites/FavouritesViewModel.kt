/*
 * Activity-scoped view model that forwards favourite fetch, patch and delete requests to the
 * favourites repository, and address geocoding to the lookups repository. Each request returns the
 * repository's LiveData of ApiResult for the caller to observe. It also holds the three favourite
 * lists, which fragments sharing the activity read and update in place.
 */
package norsanex.domain.favourites

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import norsanex.domain.authentication.UserRepository
import norsanex.domain.home.LookupsRepository
import norsanex.model.Address
import norsanex.model.UserPreferences
import norsanex.util.db.RepositoryFactory
import norsanex.util.web.ApiResult
import okhttp3.ResponseBody

class FavouritesViewModel(application: Application) : AndroidViewModel(application), LifecycleObserver {

    private val userRepo: UserRepository
    private val favouritesRepo: FavouritesRepository
    private val lookupsRepo: LookupsRepository
    /**
     * These stay null until a caller assigns them. The edit alerts fragment changes entries by id
     * after a successful patch.
     */
    var favouriteJourneys: MutableList<FavouriteJourney>? = null
    var favouriteBusStops: MutableList<FavouriteBusStop>? = null
    var favouriteTimetables: MutableList<FavouriteTimetable>? = null

    /**
     * Read from the user repository on every access; it is not stored here.
     */
    val userPreferences: UserPreferences?
        get() = userRepo.userPreferences

    init {
        // The repositories come from RepositoryFactory with the application, not an activity, so
        // they can outlive activity recreation.
        userRepo = RepositoryFactory.userRepository(application)
        favouritesRepo = RepositoryFactory.favouritesRepository(application)
        lookupsRepo = RepositoryFactory.lookUpsRepository(application)
    }

    fun fetchFavouriteJourneys(): MutableLiveData<ApiResult<List<FavouriteJourney>>> {
        return favouritesRepo.fetchFavouriteJourneys()
    }

    fun patchFavouriteJourney(id: Int, notifyBySms: Boolean, notifyByEmail: Boolean): MutableLiveData<ApiResult<FavouriteJourney>> {
        return favouritesRepo.patchFavouriteJourney(id, notifyBySms, notifyByEmail)
    }

    /**
     * Delete calls return the raw ResponseBody, and the cached lists are not changed here.
     */
    fun deleteFavouriteJourney(id: Int): MutableLiveData<ApiResult<ResponseBody>> {
        return favouritesRepo.deleteFavouriteJourney(id)
    }

    /**
     * A suspend function, so it can only be called from a coroutine.
     */
    suspend fun geocodeAddressBlocking(query: String): List<Address> {
        return lookupsRepo.geocodeAddressBlocking(query)
    }

    fun fetchFavouriteBusStops(): MutableLiveData<ApiResult<List<FavouriteBusStop>>> {
        return favouritesRepo.fetchFavouriteBusStops()
    }

    fun patchFavouriteBusStop(id: Int, notifyBySms: Boolean, notifyByEmail: Boolean): MutableLiveData<ApiResult<FavouriteBusStop>> {
        return favouritesRepo.patchFavouriteBusStop(id, notifyBySms, notifyByEmail)
    }

    fun deleteFavouriteBusStop(id: Int): MutableLiveData<ApiResult<ResponseBody>> {
        return favouritesRepo.deleteFavouriteBusStop(id)
    }

    fun fetchFavouriteTimetables(): MutableLiveData<ApiResult<List<FavouriteTimetable>>> {
        // Unlike the other fetches, this returns a repository property rather than calling a fetch
        // method.
        return favouritesRepo.favouriteTimetables
    }

    fun patchFavouriteTimetable(id: Int, notifyBySms: Boolean, notifyByEmail: Boolean): MutableLiveData<ApiResult<FavouriteTimetable>> {
        return favouritesRepo.patchFavouriteTimetable(id, notifyBySms, notifyByEmail)
    }

    fun deleteFavouriteTimetable(id: Int): MutableLiveData<ApiResult<ResponseBody>> {
        return favouritesRepo.deleteFavouriteTimetable(id)
    }
}
