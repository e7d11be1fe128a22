/*
 * Keeps the journey request being edited and the last response in a ViewModel, so both outlast
 * configuration changes. Every other call goes straight to one of four repositories, which
 * RepositoryFactory builds once from the application when the ViewModel is constructed.
 */
package norsanex.domain.journeyplanner

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import norsanex.domain.authentication.UserRepository
import norsanex.domain.favourites.FavouritesRepository
import norsanex.domain.home.LookupsRepository
import norsanex.model.Address
import norsanex.model.RecentAddress
import norsanex.model.UserPreferences
import norsanex.util.db.RepositoryFactory

class JourneyViewModel(application: Application) : AndroidViewModel(application), LifecycleObserver {

    /**
     * Nothing in this class assigns this, so callers store the planning result here themselves.
     */
    var journeyResponse: JourneyResponse? = null
    /**
     * Starts as an empty request that screens share. Observers added to it stay with this
     * instance, so assigning a new request leaves them attached to the old one.
     */
    var journeyPlannerRequest: JourneyRequest = JourneyRequest()
    private val userRepo: UserRepository = RepositoryFactory.userRepository(application)
    private val lookupsRepo: LookupsRepository = RepositoryFactory.lookUpsRepository(application)
    private val journeyRepo: JourneyRepository = RepositoryFactory.journeyRepository(application)
    private val favouritesRepository: FavouritesRepository =
        RepositoryFactory.favouritesRepository(application)

    fun getUserPreferences(): UserPreferences? {
        return userRepo.userPreferences
    }

    /**
     * May return null rather than an empty LiveData, so callers must check before observing.
     */
    fun getRecentAddresses(): LiveData<List<RecentAddress>>? {
        return journeyRepo.getRecentAddresses()
    }

    fun saveRecentAddress(address: Address) =
        journeyRepo.saveRecentAddress(address)

    fun geocodeAddress(query: String) = lookupsRepo.geocodeAddress(query)

    fun searchByOperator(query: String) = lookupsRepo.searchByOperator(query)

    /**
     * The request is passed on as is, including null.
     */
    fun planJourney(request: JourneyRequest?) = journeyRepo.planJourney(request)

    fun planWalkingJourney(request: JourneyRequest?) = journeyRepo.planWalkingJourney(request)

    fun createFavouriteJourney(journeyRequest: JourneyRequest) =
        favouritesRepository.createFavouriteJourney(journeyRequest)

    fun getMaxChangeOptions() = lookupsRepo.getMaxChangeOptions()

    fun getWalkSpeedOptions() = lookupsRepo.getWalkSpeedOptions()

    fun getTransportModes() = lookupsRepo.getTransportModes()

    fun getTimeModes() = lookupsRepo.getTimeModes()

}
