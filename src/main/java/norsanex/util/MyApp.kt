/*
 * Application class that sets up the shared preferences singleton and Flurry analytics at startup.
 */
package norsanex.util

import androidx.multidex.MultiDexApplication
import com.flurry.android.FlurryAgent
import java.util.HashMap

class MyApp : MultiDexApplication() {

    companion object {
        /**
         * Set in onCreate; reading it before then throws.
         */
        lateinit var prefs: PrefsManager
        private const val FLURRY_API_KEY = "YOUR_FLURRY_API_KEY"

        fun flurryEvent(event: String, eventValue: String) {
            val params = HashMap<String, String>()
            // The event name doubles as the only parameter key, so ("Search", "Bus") logs Search
            // with {Search: Bus}.
            params[event] = eventValue
            FlurryAgent.logEvent(event, params)
        }
    }

    override fun onCreate() {
        super.onCreate()

        prefs = PrefsManager.getInstance(this)
        FlurryAgent.init(this, FLURRY_API_KEY)
    }
}
