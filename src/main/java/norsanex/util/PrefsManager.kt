/*
 * Single shared wrapper over the private SETTINGS preferences file, storing an auth token, two
 * one-time flags and a language id. Every setter writes with apply, and the stored language id
 * drives isEnglishLocale and locale.
 */
package norsanex.util

import android.content.Context
import android.content.SharedPreferences

class PrefsManager private constructor(ctx: Context) {

    companion object {
        private const val SHARED_PREFERENCE_NAME = "SETTINGS"
        private const val KEY_AUTH_TOKEN = "traveline_auth_token"
        private const val KEY_IS_OLD_FAVOURITES_MIGRATION_DONE =
            "key_is_favourites_migration_done"
        private const val KEY_WAS_SURVEY_DISPLAYED = "key_was_survey_displayed_2021"
        private const val KEY_LANG_ID = "key_lang_id"
        private const val ENGLISH_LANG_ID = 1
        private const val CYMRAEG_LANG_ID = 2

        private var INSTANCE: PrefsManager? = null
        /**
         * The first call with a non-null context creates the instance and later contexts are
         * ignored; a call with null before that throws from the !! operator.
         */
        fun getInstance(ctx: Context?): PrefsManager {
            if (INSTANCE == null && ctx != null) {
                INSTANCE = PrefsManager(ctx)
            }
            return INSTANCE!!
        }
    }

    private val prefs: SharedPreferences =
        ctx.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE)

    fun swapLanguage() {
        // Any stored value other than 1 becomes 1, so 2 turns to 1, 1 to 2 and 7 to 1.
        langId = if (langId == ENGLISH_LANG_ID) CYMRAEG_LANG_ID else ENGLISH_LANG_ID
    }

    val isEnglishLocale: Boolean
        get() = langId == ENGLISH_LANG_ID

    val locale: String
        get() = if (isEnglishLocale) "en" else "cy"

    val isGuestUser: Boolean get() {
        val authToken: String? = authToken
        // The getter never returns null, so this is in effect a blank test, and a token made only
        // of spaces counts as a guest.
        return authToken == null || authToken.isBlank()
    }

    var authToken: String
        get() = prefs.getString(KEY_AUTH_TOKEN, "") ?: ""
        set(token) {
            // apply updates the in-memory values at once and writes to disk in the background, so
            // a following get sees the new value.
            prefs
                .edit()
                .putString(KEY_AUTH_TOKEN, token)
                .apply()
        }

    var isFavouritesMigrationDone: Boolean
        get() = prefs.getBoolean(KEY_IS_OLD_FAVOURITES_MIGRATION_DONE, false)
        set(done) {
            prefs
                .edit()
                .putBoolean(KEY_IS_OLD_FAVOURITES_MIGRATION_DONE, done)
                .apply()
        }

    var wasSurveyDisplayed: Boolean
        get() = prefs.getBoolean(KEY_WAS_SURVEY_DISPLAYED, false)
        set(done) {
            prefs
                .edit()
                .putBoolean(KEY_WAS_SURVEY_DISPLAYED, done)
                .apply()
        }

    var langId: Int
        get() = prefs.getInt(KEY_LANG_ID, ENGLISH_LANG_ID)
        set(langId) {
            prefs
                .edit()
                .putInt(KEY_LANG_ID, langId)
                .apply()
        }

}
