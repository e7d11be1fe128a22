/*
 * Triggers the repository loads for the home screen; each preload method fires fetch calls and
 * ignores their return values, so the results are read elsewhere through the repositories.
 * HomeActivity calls these from onCreate.
 */
package norsanex.domain.home

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData

import com.pelvodex.globals.OldMyApp

import norsanex.model.BannerApiModel
import norsanex.util.MyApp
import norsanex.util.db.RepositoryFactory
import norsanex.util.web.ApiResult

class HomeViewModel(application: Application) : AndroidViewModel(application), LifecycleObserver {

    private val userRepo = RepositoryFactory.userRepository(application)
    private val favouritesRepo = RepositoryFactory.favouritesRepository(application)
    private val lookupsRepo = RepositoryFactory.lookUpsRepository(application)

    fun preloadAllData() {
        preloadUserData()
        preloadLookupsData()
    }

    fun preloadUserData() {
        userRepo.fetchUserData()
        userRepo.fetchUserPreferences()
        favouritesRepo.fetchFavouriteJourneys()
        favouritesRepo.fetchFavouriteBusStops()
    }

    fun preloadLookupsData() {
        lookupsRepo.getLanguages()
        lookupsRepo.getWalkSpeedOptions()
        lookupsRepo.getMaxChangeOptions()
        lookupsRepo.getTransportModes()
    }

    /**
     * Copies each old favourite's location name and stop uid into the favourites repository, then
     * sets the flag so HomeActivity skips this on later launches; an empty old list still sets it.
     */
    fun performFavouriteBusStopsMigrations() {
        OldMyApp.getFavs(getApplication()).forEach {
            val locationName = it.location_name
            val stopUid = it.getstopuid()
            favouritesRepo.createFavouriteBusStop(locationName, stopUid)
        }
        MyApp.prefs.isFavouritesMigrationDone = true
    }

    /**
     * Returns the repository's LiveData itself, which HomeActivity stores as bannerLiveData for
     * DashboardFragment to observe.
     */
    fun fetchBannerApi(): MutableLiveData<ApiResult<List<BannerApiModel>>> = userRepo.fetchBannerApi()
}
