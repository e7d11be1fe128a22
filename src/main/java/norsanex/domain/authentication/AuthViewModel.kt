/*
 * Backs the auth screens with sign-in and sign-up calls and four lookup lists: languages, regions,
 * ages and genders. Sign-in and sign-up pass straight to the user repository, and each call
 * returns that repository's LiveData with nothing kept here. Each lookup is fetched once from the
 * lookups repository, then the stored LiveData is handed out for as long as this view model lives.
 */
package norsanex.domain.authentication

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import norsanex.domain.home.LookupsRepository
import norsanex.model.Age
import norsanex.model.Gender
import norsanex.model.Language
import norsanex.model.Region
import norsanex.util.db.RepositoryFactory
import norsanex.util.web.ApiResult

class AuthViewModel(application: Application) : AndroidViewModel(application), LifecycleObserver {

    private val authRepo: UserRepository = RepositoryFactory.userRepository(application)
    private val lookupsRepo: LookupsRepository = RepositoryFactory.lookUpsRepository(application)

    /**
     * Each call returns a new result holder from the repository, so repeated taps give separate
     * requests.
     */
    fun signIn(email: String, password: String): MutableLiveData<ApiResult<SignInResponse>> = authRepo.signIn(email, password)

    fun signUp(signUpRequest: SignUpRequest): MutableLiveData<ApiResult<SignUpResponse>> = authRepo.signUp(signUpRequest)

    private var languagesLiveData: MutableLiveData<List<Language>>? = null
    fun getLanguages(): MutableLiveData<List<Language>> {
        // The first call finds null, asks the repository and stores the result. A second call
        // returns that same object, so it does not ask the repository again. The region, age and
        // gender getters below follow the same pattern.
        return languagesLiveData ?: lookupsRepo.getLanguages().also { languagesLiveData = it }
    }

    private var regionsLiveData: MutableLiveData<List<Region>>? = null
    fun getRegions(): MutableLiveData<List<Region>> {
        return regionsLiveData ?: lookupsRepo.getRegions().also { regionsLiveData = it }
    }

    private var ageLiveData: MutableLiveData<List<Age>>? = null
    fun getAge(): MutableLiveData<List<Age>> {
        return ageLiveData ?: lookupsRepo.getAge().also { ageLiveData = it }
    }

    private var genderLiveData: MutableLiveData<List<Gender>>? = null
    fun getGender(): MutableLiveData<List<Gender>> {
        return genderLiveData ?: lookupsRepo.getGender().also { genderLiveData = it }
    }

}
