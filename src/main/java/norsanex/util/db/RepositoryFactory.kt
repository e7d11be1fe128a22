/*
 * Each accessor returns its cached repository or, when the field is null, builds one with a
 * PrefsManager for the application and stores it through also before returning it. clearCache
 * nulls every field, so the next call of each accessor builds a fresh instance.
 */
package norsanex.util.db

import android.app.Application
import norsanex.domain.authentication.UserRepository
import norsanex.domain.busstops.BusStopsRepository
import norsanex.domain.favourites.FavouritesRepository
import norsanex.domain.home.LookupsRepository
import norsanex.domain.journeyplanner.JourneyRepository
import norsanex.util.PrefsManager
import norsanex.util.web.ApiHandler

/**
 * Hands out one instance of each repository per process, so data cached by one view model (for
 * example the user's preferences) is seen by the others. clearCache() drops them all, after a
 * language change or a sign-out.
 */
object RepositoryFactory {
    /**
     * Null means not built yet or dropped by clearCache; each accessor below fills only its own
     * field.
     */
    private var userRepository: UserRepository? = null
    private var lookupsRepository: LookupsRepository? = null
    private var favouritesRepository: FavouritesRepository? = null
    private var busStopsRepository: BusStopsRepository? = null
    private var journeyRepository: JourneyRepository? = null

    /**
     * Only the user repository is built with an ApiHandler; the others take the Application
     * itself. The application argument is used only while the field is null, so later calls return
     * the same object whatever they pass.
     */
    fun userRepository(application: Application): UserRepository =
        userRepository ?: UserRepository(ApiHandler(application), PrefsManager.getInstance(application)).also { userRepository = it }

    fun lookUpsRepository(application: Application): LookupsRepository =
        lookupsRepository ?: LookupsRepository(application, PrefsManager.getInstance(application)).also { lookupsRepository = it }

    fun favouritesRepository(application: Application): FavouritesRepository =
        favouritesRepository ?: FavouritesRepository(application, PrefsManager.getInstance(application)).also { favouritesRepository = it }

    fun busStopsRepository(application: Application): BusStopsRepository =
        busStopsRepository ?: BusStopsRepository(application, PrefsManager.getInstance(application)).also { busStopsRepository = it }

    fun journeyRepository(application: Application): JourneyRepository =
        journeyRepository ?: JourneyRepository(application, PrefsManager.getInstance(application)).also { journeyRepository = it }

    /**
     * Repositories handed out before this call keep working for whoever holds them; only later
     * accessor calls get new instances.
     */
    fun clearCache() {
        userRepository = null
        lookupsRepository = null
        favouritesRepository = null
        busStopsRepository = null
        journeyRepository = null
    }
}
