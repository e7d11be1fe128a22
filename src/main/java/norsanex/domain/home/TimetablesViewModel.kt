/*
 * Passes favourite timetable saves from the screen to the favourites repository, which
 * RepositoryFactory creates from the application once for each view model.
 */
package norsanex.domain.home

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData

import norsanex.domain.favourites.FavouriteTimetable
import norsanex.domain.favourites.FavouritesRepository
import norsanex.util.db.RepositoryFactory
import norsanex.util.web.ApiResult

class TimetablesViewModel(application: Application) : AndroidViewModel(application), LifecycleObserver {

    private var favouritesRepository: FavouritesRepository = RepositoryFactory.favouritesRepository(application)

    /**
     * Returns the repository's live data as it is; the caller observes it to get the status and
     * result of the save.
     */
    fun addFavouriteTimetable(timetable: FavouriteTimetable): MutableLiveData<ApiResult<FavouriteTimetable>> {

        return favouritesRepository.createFavouriteTimetable(timetable)

    }
}
