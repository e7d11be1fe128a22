/*
 * Gives the account screens one lifecycle-scoped access point to user data and lookup lists. The
 * two repositories are fetched from RepositoryFactory with the application when the view model is
 * built. Every method passes its call straight to one of them and returns the repository's value
 * or LiveData unchanged, and callers observe that LiveData for lookup lists and patch results.
 */
package norsanex.domain.account

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import norsanex.domain.authentication.UserRepository
import norsanex.domain.home.LookupsRepository
import norsanex.model.Language
import norsanex.model.MaxChangeOption
import norsanex.model.TransportMode
import norsanex.model.User
import norsanex.model.UserPreferences
import norsanex.model.WalkSpeedOption
import norsanex.util.db.RepositoryFactory
import norsanex.util.web.ApiResult

class PreferencesViewModel(application: Application) : AndroidViewModel(application), LifecycleObserver {

    /**
     * Held in fields for the view model's lifetime, so repeated calls go to the same repository
     * objects.
     */
    private val userRepo: UserRepository = RepositoryFactory.userRepository(application)
    private val lookupsRepo: LookupsRepository = RepositoryFactory.lookUpsRepository(application)

    fun getLoggedUserData(): User? {
        return userRepo.loggedUserData
    }

    /**
     * Returns a plain value, not LiveData, so callers are not notified of later changes through
     * it.
     */
    fun getUserPreferences(): UserPreferences? {
        return userRepo.userPreferences
    }

    fun patchUser(request: User): MutableLiveData<ApiResult<User>> {
        return userRepo.patchUser(request)
    }

    /**
     * The returned LiveData reports loading, success and error statuses for this update, which the
     * caller observes.
     */
    fun patchUserPreferences(request: UserPreferences): MutableLiveData<ApiResult<UserPreferences>> {
        return userRepo.patchUserPreferences(request)
    }

    fun getLanguages(): MutableLiveData<List<Language>> {
        return lookupsRepo.getLanguages()
    }

    fun getMaxChangeOptions(): MutableLiveData<List<MaxChangeOption>> {
        return lookupsRepo.getMaxChangeOptions()
    }

    fun getWalkSpeedOptions(): MutableLiveData<List<WalkSpeedOption>> {
        return lookupsRepo.getWalkSpeedOptions()
    }

    fun getTransportModes(): MutableLiveData<List<TransportMode>> {
        return lookupsRepo.getTransportModes()
    }

}
