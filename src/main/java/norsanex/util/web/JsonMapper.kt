/*
 * Turns OkHttp response bodies into model objects with org.json. Most parsers expect an envelope
 * whose "response" object holds "data"; getBanners alone reads a bare array. Each method calls
 * string() on the body, which reads it fully, so a body can be given to only one parser. The two
 * single-object parsers rethrow a JSONException, while the list parsers print it and return
 * whatever they built before the failure.
 */
package norsanex.util.web

import java.util.ArrayList
import norsanex.model.Age
import norsanex.model.BannerApiModel
import norsanex.model.Gender
import norsanex.model.Language
import norsanex.model.MaxChangeOption
import norsanex.model.Operator
import norsanex.model.Region
import norsanex.model.TimeMode
import norsanex.model.TransportMode
import norsanex.model.User
import norsanex.model.UserPreferences
import norsanex.model.WalkSpeedOption
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Open, so it can be subclassed; it keeps no state between calls, so one instance can parse any
 * number of bodies.
 */
open class JsonMapper {
    /**
     * Fills a fresh User from response.data; any field missing from the JSON keeps the fallback
     * given here, 0 for numbers and an empty string for text.
     */
    fun getUser(responseBody: ResponseBody): User {
        val user =  User()
        try {
            // Only JSONException is caught below: if "response" or "data" is absent, opt returns
            // null and the next call fails with a NullPointerException that reaches the caller
            // unchanged.
            val response = JSONObject(responseBody.string()).optJSONObject("response")
            val jUser = response.optJSONObject("data")
            user.id = jUser.optInt("id", 0)
            user.email = jUser.optString("email", "")
            user.firstName = jUser.optString("first_name", "")
            user.lastName = jUser.optString("last_name", "")
            user.phone = jUser.optString("phone", "")
            user.status = jUser.optInt("status", 0)
            user.statusLevel = jUser.optString("status_level", "")
            user.created = jUser.optString("created", "")
            user.language = jUser.optString("language", "")
        } catch (e: JSONException) {
            e.printStackTrace()
            // Not a user to keep: the caller reports an error in place of a blank one.
            throw e
        }
        return user
    }

    /**
     * Uses the same envelope as getUser, but the preferences id is read from "user_id", not "id";
     * missing fields default to 0 or an empty string.
     */
    fun getUserPreferences(responseBody: ResponseBody): UserPreferences {
        val userPref =  UserPreferences()
        try {
            val response = JSONObject(responseBody.string()).optJSONObject("response")
            val jUserPref = response.optJSONObject("data")
            userPref.id = jUserPref.optInt("user_id", 0)
            // Max changes, walk speed and transport modes are stored as strings, unlike the
            // numeric distance and flags below.
            userPref.maxChanges = jUserPref.optString("max_changes", "")
            userPref.walkSpeed = jUserPref.optString("walk_speed", "")
            userPref.maxWalkDistanceInMetres = jUserPref.optInt("max_walk_distance_in_metres", 0)
            userPref.transportModes = jUserPref.optString("transport_modes", "")
            userPref.alertsStatus = jUserPref.optInt("alerts_status", 0)
            userPref.mobileTimetableGridView = jUserPref.optInt("mobile_timetable_grid_view", 0)
        } catch (e: JSONException) {
            e.printStackTrace()
            // Nor are these preferences to keep: the caller reports an error in place of blanks.
            throw e
        }
        return userPref
    }

    /**
     * Builds one Language per element of the data array from its "key" and "name". On a
     * JSONException the list built so far is returned: for [{…}, "x", {…}], getJSONObject(1)
     * throws, so only the first entry comes back.
     */
    fun getLanguages(responseBody: ResponseBody): MutableList<Language> {
        val languages = ArrayList<Language>()
        try {
            val response = JSONObject(responseBody.string()).optJSONObject("response")
            val jLanguages = response.optJSONArray("data")
            // An empty data array gives an empty list, because the loop body never runs.
            for (i in 0 until jLanguages.length()) {
                // Unlike the opt calls, getJSONObject throws when an element is not an object,
                // which ends the loop early.
                val jLanguage = jLanguages.getJSONObject(i)
                val key = jLanguage.optString("key", "")
                val name = jLanguage.optString("name", "")

                val language = Language(key, name)
                languages.add(language)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return languages
    }

    /**
     * Follows the same key/name pattern as getLanguages to produce Region items; a malformed
     * element yields a partial list rather than an exception.
     */
    fun getRegions(responseBody: ResponseBody): MutableList<Region> {
        val regions = ArrayList<Region>()
        try {
            val response = JSONObject(responseBody.string()).optJSONObject("response")
            val jRegions = response.optJSONArray("data")
            for (i in 0 until jRegions.length()) {
                val jRegion = jRegions.getJSONObject(i)
                val key = jRegion.optString("key", "")
                val name = jRegion.optString("name", "")

                val region = Region(key, name)
                regions.add(region)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return regions
    }


    /**
     * Parses the age options with the same key/name pattern; an element lacking "key" still
     * produces an Age whose key is the empty string.
     */
    fun getAge(responseBody: ResponseBody): MutableList<Age> {
        val ages = ArrayList<Age>()
        try {
            val response = JSONObject(responseBody.string()).optJSONObject("response")
            val jAges = response.optJSONArray("data")
            for (i in 0 until jAges.length()) {
                val jAge = jAges.getJSONObject(i)
                val key = jAge.optString("key", "")
                val name = jAge.optString("name", "")

                val age = Age(key, name)
                ages.add(age)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return ages
    }

    /**
     * Parses gender options like the other key/name lists; duplicate keys are not filtered, so
     * each array element gives one entry.
     */
    fun getGenderList(responseBody: ResponseBody): MutableList<Gender> {
        val genderList = ArrayList<Gender>()
        try {
            val response = JSONObject(responseBody.string()).optJSONObject("response")
            val jGenderList = response.optJSONArray("data")
            for (i in 0 until jGenderList.length()) {
                val jGender = jGenderList.getJSONObject(i)
                val key = jGender.optString("key", "")
                val name = jGender.optString("name", "")

                val gender = Gender(key, name)
                genderList.add(gender)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return genderList
    }

    /**
     * Parses max-change options with the same envelope and partial-list behaviour; the result is
     * typed as a read-only List, though an ArrayList is built.
     */
    fun getMaxChangeOptions(responseBody: ResponseBody): List<MaxChangeOption> {
        val changeOptions = ArrayList<MaxChangeOption>()
        try {
            val response = JSONObject(responseBody.string()).optJSONObject("response")
            val jMaxChangeOptions = response.optJSONArray("data")
            for (i in 0 until jMaxChangeOptions.length()) {
                val jMaxChangeOption = jMaxChangeOptions.getJSONObject(i)
                val key = jMaxChangeOption.optString("key", "")
                val name = jMaxChangeOption.optString("name", "")

                val maxChangeOption = MaxChangeOption(key, name)
                changeOptions.add(maxChangeOption)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return changeOptions
    }

    /**
     * Parses walk-speed options the same way; the order of elements in the JSON array is the order
     * of the returned list.
     */
    fun getWalkSpeedOptions(responseBody: ResponseBody): List<WalkSpeedOption> {
        val walkSpeedOptions = ArrayList<WalkSpeedOption>()
        try {
            val response = JSONObject(responseBody.string()).optJSONObject("response")
            val jWalkSpeedOptions = response.optJSONArray("data")
            for (i in 0 until jWalkSpeedOptions.length()) {
                val jWalkSpeedOption = jWalkSpeedOptions.getJSONObject(i)
                val key = jWalkSpeedOption.optString("key", "")
                val name = jWalkSpeedOption.optString("name", "")

                val walkSpeedOption = WalkSpeedOption(key, name)
                walkSpeedOptions.add(walkSpeedOption)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return walkSpeedOptions
    }

    /**
     * Parses transport modes the same way; each element's key and name go straight to the
     * TransportMode constructor.
     */
    fun getTransportModes(responseBody: ResponseBody): List<TransportMode> {
        val transportModes = ArrayList<TransportMode>()
        try {
            val response = JSONObject(responseBody.string()).optJSONObject("response")
            val jTransportModes = response.optJSONArray("data")
            for (i in 0 until jTransportModes.length()) {
                val jTransportMode = jTransportModes.getJSONObject(i)
                val key = jTransportMode.optString("key", "")
                val name = jTransportMode.optString("name", "")

                val transportMode = TransportMode(key, name)
                transportModes.add(transportMode)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return transportModes
    }

    /**
     * Parses time modes the same way as the other key/name lists, keeping their JSON order.
     */
    fun getTimeModes(responseBody: ResponseBody): List<TimeMode> {
        val timeModes = ArrayList<TimeMode>()
        try {
            val response = JSONObject(responseBody.string()).optJSONObject("response")
            val jTimeModes = response.optJSONArray("data")
            for (i in 0 until jTimeModes.length()) {
                val jTimeMode = jTimeModes.getJSONObject(i)
                val key = jTimeMode.optString("key", "")
                val name = jTimeMode.optString("name", "")

                val timeMode = TimeMode(key, name)
                timeModes.add(timeMode)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return timeModes
    }

    /**
     * Operators carry more than a key and name: id is read as text, is_group and index as ints
     * defaulting to 0, and selected as a boolean defaulting to false.
     */
    fun getOperators(responseBody: ResponseBody): List<Operator> {
        val operators = ArrayList<Operator>()
        try {
            val response = JSONObject(responseBody.string()).optJSONObject("response")
            val jOperators = response.optJSONArray("data")
            for (i in 0 until jOperators.length()) {
                val jOperator = jOperators.getJSONObject(i)
                val id = jOperator.optString("id", "")
                val name = jOperator.optString("name", "")
                val isGroup = jOperator.optInt("is_group", 0)
                val index = jOperator.optInt("index", 0)
                val selected = jOperator.optBoolean("selected", false)

                // Unlike the key/name types, Operator is built empty and filled field by field,
                // with is_group stored in group.
                val operator = Operator()
                operator.id = id
                operator.name = name
                operator.group = isGroup
                operator.index = index
                operator.selected = selected
                operators.add(operator)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return operators
    }

    /**
     * Banners come as a top-level JSON array with no response/data envelope, so JSONArray is built
     * straight from the body. Each banner holds an id plus a title, message and URL in an En and a
     * Cy variant; missing text fields become empty strings and a missing id becomes 0.
     */
    fun getBanners(responseBody: ResponseBody): List<BannerApiModel> {
        val banners = ArrayList<BannerApiModel>()
        try {
            // A body that is not a JSON array throws here, and the method then returns an empty
            // list.
            val jBanners = JSONArray(responseBody.string())
            for (i in 0 until jBanners.length()) {
                val jBanner = jBanners.getJSONObject(i)
                val id = jBanner.optInt("id", 0)
                val titleEn = jBanner.optString("title_en", "")
                val messageEn = jBanner.optString("message_en", "")
                val urlEn = jBanner.optString("url_en", "")
                val titleCy = jBanner.optString("title_cy", "")
                val messageCy = jBanner.optString("message_cy", "")
                val urlCy = jBanner.optString("url_cy", "")

                val banner = BannerApiModel()
                banner.id = id
                banner.titleEn = titleEn
                banner.messageEn = messageEn
                banner.urlEn = urlEn
                banner.titleCy = titleCy
                banner.messageCy = messageCy
                banner.urlCy = urlCy
                banners.add(banner)
            }
        } catch (e: JSONException) {
            // As in the other list parsers, the error is only printed; banners parsed before the
            // failing element are still returned.
            e.printStackTrace()
        }

        return banners
    }

}
