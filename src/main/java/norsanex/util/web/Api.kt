/*
 * Declares the Retrofit endpoints for a transit and user-account backend: sign-in and sign-up,
 * journey and walking planning, nearby stops and stop timetables, lookup lists, the user's profile
 * and preferences, and favourites that can be created, patched, listed and deleted. Retrofit turns
 * each annotated method into an HTTP request relative to the client's base URL. @Body objects are
 * serialised by the client's converter, and @Field values are sent as a form-encoded body. Every
 * method except fetchBannerApi adds lang_id, api_key and instance_id query parameters, and the
 * last two default to the companion constants. Methods under user/current also need a token query
 * parameter, and all but geocodeLocality return Deferred<ResponseBody> for the caller to await and
 * parse.
 */
package norsanex.util.web

import norsanex.domain.authentication.SignInRequest
import norsanex.domain.authentication.SignUpRequest
import norsanex.model.User
import norsanex.model.UserPreferences

import kotlinx.coroutines.Deferred

import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 *
 * *******************************************************************************************************************************
 * Api declaration for the underlying Retrofit HTTP client. We define all the endpoint's we wish to call here. We are using
 * deferred async types so we can leverage Kotlin's coroutines
 * *******************************************************************************************************************************
 *
 */
interface Api {

    /* POST */
    @POST("user/login")
    fun signIn(@Body loginBody: SignInRequest,
               @Query("lang_id") langId: Int,
               @Query("api_key") apiKey: String = API_KEY,
               @Query("instance_id") instanceId: Int = DEFAULT_INSTANCE_ID): Deferred<ResponseBody>

    /**
     * Posts to the bare user path to register. Like signIn it takes no token, so it can be called
     * before any session exists, and the client's converter serialises the SignUpRequest into the
     * request body.
     */
    @POST("user")
    fun signUp(@Body signUpBody: SignUpRequest,
               @Query("lang_id") langId: Int,
               @Query("api_key") apiKey: String = API_KEY,
               @Query("instance_id") instanceId: Int = DEFAULT_INSTANCE_ID): Deferred<ResponseBody>

    /**
     * Every form field here is nullable, and Retrofit leaves out any field passed as null instead
     * of sending an empty value. Coordinates use the from_lon/to_lon spelling, maxChanges and
     * walkSpeed are sent as strings, and max_walk_distance_metres is an Int.
     */
    @POST("silverrail/journey-planner-service/journey-planner")
    @FormUrlEncoded
    fun planJourney(@Field("from_lat") fromLat: Double?,
                    @Field("from_lon") fromLon: Double?,
                    @Field("to_lat") toLat: Double?,
                    @Field("to_lon") toLon: Double?,
                    @Field("time_mode") timeMode:String?,
                    @Field("max_changes") maxChanges: String?,
                    @Field("walk_speed") walkSpeed: String?,
                    @Field("date_time") dateTime: String?,
                    @Field("transport_mode") transportMode: String?,
                    @Field("service_providers") serviceProviders: String?,
                    @Field("restricted_mobility") restrictedMobility: Boolean?,
                    @Field("max_walk_distance_metres") maxWalkingDistance: Int?,
                    @Query("lang_id") langId: Int,
                    @Query("api_key") apiKey: String = API_KEY,
                    @Query("instance_id") instanceId: Int = DEFAULT_INSTANCE_ID): Deferred<ResponseBody>

    /**
     * stopUid is required and always sent. max_trip_count is nullable and is dropped from the form
     * when null, so the request then carries no trip limit at all.
     */
    @POST("silverrail/journey-planner-service/stop-time-table-real-time")
    @FormUrlEncoded
    fun getBusStopTimetable(@Field("stop_uid") stopUid: String,
                            @Field("max_trip_count") maxTripCount: Int?,
                            @Query("lang_id") langId: Int,
                            @Query("api_key") apiKey: String = API_KEY,
                            @Query("instance_id") instanceId: Int = DEFAULT_INSTANCE_ID): Deferred<ResponseBody>

    /**
     * When the nullable lat/lon pair is null, the fields are omitted rather than sent as zero.
     * maximum_stops_to_return is a plain Int, so it is always present in the form.
     */
    @POST("silverrail/journey-planner-service/nearby-transit-stops")
    @FormUrlEncoded
    fun getBusStops(@Field("lat") fromLat: Double?,
                    @Field("lon") fromLon: Double?,
                    @Field("maximum_stops_to_return") maxStopsToReturn: Int,
                    @Query("lang_id") langId: Int,
                    @Query("api_key") apiKey: String = API_KEY,
                    @Query("instance_id") instanceId: Int = DEFAULT_INSTANCE_ID): Deferred<ResponseBody>

    /**
     * Saves a stop as a favourite for the user the token selects. reference and data go as opaque
     * strings whose format is set outside this interface, and both notify flags are always sent as
     * true or false.
     */
    @POST("user/current/favourites/bus-stop-finder")
    @FormUrlEncoded
    fun createFavouriteBusStop(@Field("reference") reference: String,
                               @Field("data") data: String,
                               @Field("notify_by_email") notifyByEmail: Boolean,
                               @Field("notify_by_sms") notifyBySms: Boolean,
                               @Query("token") token: String,
                               @Query("lang_id") langId: Int,
                               @Query("api_key") apiKey: String = API_KEY,
                               @Query("instance_id") instanceId: Int = DEFAULT_INSTANCE_ID): Deferred<ResponseBody>

    /**
     * Unlike planJourney, this endpoint names the longitudes from_lng and to_lng, so the field
     * names cannot be shared between the two. The place labels and date_time are required, while
     * the coordinates and time_mode are nullable and left out of the form when null.
     */
    @POST("user/current/favourites/journey-planner")
    @FormUrlEncoded
    fun createFavouriteJourney(@Field("from") from: String,
                               @Field("from_lat") fromLat: Double?,
                               @Field("from_lng") fromLng: Double?,
                               @Field("to") to: String,
                               @Field("to_lat") toLat: Double?,
                               @Field("to_lng") toLng: Double?,
                               @Field("date_time") dateTime: String,
                               @Field("time_mode") timeMode: String?,
                               @Field("notify_by_email") notifyByEmail: Boolean,
                               @Field("notify_by_sms") notifyBySms: Boolean,
                               @Query("token") token: String,
                               @Query("lang_id") langId: Int,
                               @Query("api_key") apiKey: String = API_KEY,
                               @Query("instance_id") instanceId: Int = DEFAULT_INSTANCE_ID): Deferred<ResponseBody>

    /**
     * Every descriptive field here is a non-null String, so each one always appears in the form
     * body, even when empty. The two notify flags follow them, and the token selects the owning
     * user.
     */
    @POST("user/current/favourites/timetable")
    @FormUrlEncoded
    fun createFavouriteTimetable(@Field("description") description: String,
                                 @Field("service") service: String,
                                 @Field("route_code") routeCode: String,
                                 @Field("direction") direction: String,
                                 @Field("timetable_key") timetable_key: String,
                                 @Field("notify_by_email") notifyByEmail: Boolean,
                                 @Field("notify_by_sms") notifyBySms: Boolean,
                                 @Query("token") token: String,
                                 @Query("lang_id") langId: Int,
                                 @Query("api_key") apiKey: String = API_KEY,
                                 @Query("instance_id") instanceId: Int = DEFAULT_INSTANCE_ID): Deferred<ResponseBody>

    /**
     * Takes only the two coordinate pairs and none of the options that planJourney accepts. Null
     * coordinates are omitted from the form rather than zero-filled.
     */
    @POST("silverrail/journey-planner-service/walker-planner")
    @FormUrlEncoded
    fun planWalkingJourney(
        @Field("from_lat") fromLat: Double?,
        @Field("from_lon") fromLon: Double?,
        @Field("to_lat") toLat: Double?,
        @Field("to_lon") toLon: Double?,
        @Query("lang_id") langId: Int,
        @Query("api_key") apiKey: String = API_KEY,
        @Query("instance_id") instanceId: Int = DEFAULT_INSTANCE_ID
    ): Deferred<ResponseBody>

    /* PATCH */
    @PATCH("user/current")
    fun patchUser(
        @Body user: User,
        @Query("token") token: String,
        @Query("lang_id") langId: Int,
        @Query("api_key") apiKey: String = API_KEY,
        @Query("instance_id") instanceId: Int = DEFAULT_INSTANCE_ID
    ): Deferred<ResponseBody>

    /**
     * Sends the whole UserPreferences object as the PATCH body, serialised by the client's
     * converter, for the user the token selects.
     */
    @PATCH("user/current/preferences")
    fun patchUserPreferences(
        @Body preferences: UserPreferences,
        @Query("token") token: String,
        @Query("lang_id") langId: Int,
        @Query("api_key") apiKey: String = API_KEY,
        @Query("instance_id") instanceId: Int = DEFAULT_INSTANCE_ID
    ): Deferred<ResponseBody>

    /**
     * The favourite's id is substituted into the {id} path segment. Here sms comes before email,
     * the reverse of the create methods, so positional callers must keep this order. Both flags
     * are always sent.
     */
    @PATCH("user/current/favourites/journey-planner/{id}")
    @FormUrlEncoded
    fun patchFavouriteJourney(@Path("id") id: Int,
                              @Field("notify_by_sms") sms: Boolean,
                              @Field("notify_by_email") email: Boolean,
                              @Query("token") token: String,
                              @Query("lang_id") langId: Int,
                              @Query("api_key") apiKey: String = API_KEY,
                              @Query("instance_id") instanceId: Int = DEFAULT_INSTANCE_ID): Deferred<ResponseBody>

    /**
     * Same shape as patchFavouriteJourney but for saved stops: id fills the path, and the two
     * flags, sms first, are the only form fields.
     */
    @PATCH("user/current/favourites/bus-stop-finder/{id}")
    @FormUrlEncoded
    fun patchFavouriteBusStop(@Path("id") id: Int,
                              @Field("notify_by_sms") sms: Boolean,
                              @Field("notify_by_email") email: Boolean,
                              @Query("token") token: String,
                              @Query("lang_id") langId: Int,
                              @Query("api_key") apiKey: String = API_KEY,
                              @Query("instance_id") instanceId: Int = DEFAULT_INSTANCE_ID): Deferred<ResponseBody>

    /**
     * Timetable counterpart of the two patch calls above. It changes only the notification flags
     * of the favourite whose id is placed in the path.
     */
    @PATCH("user/current/favourites/timetable/{id}")
    @FormUrlEncoded
    fun patchFavouriteTimetable(@Path("id") id: Int,
                                @Field("notify_by_sms") sms: Boolean,
                                @Field("notify_by_email") email: Boolean,
                                @Query("token") token: String,
                                @Query("lang_id") langId: Int,
                                @Query("api_key") apiKey: String = API_KEY,
                                @Query("instance_id") instanceId: Int = DEFAULT_INSTANCE_ID): Deferred<ResponseBody>

    /* DELETE */
    @DELETE("user/current/favourites/journey-planner/{id}")
    fun deleteFavouriteJourney(@Path("id") id: Int,
                               @Query("token") token: String,
                               @Query("lang_id") langId: Int,
                               @Query("api_key") apiKey: String = API_KEY,
                               @Query("instance_id") instanceId: Int = DEFAULT_INSTANCE_ID): Deferred<ResponseBody>

    /**
     * Removes a saved stop by its path id. No body is sent, only the token and the shared query
     * parameters.
     */
    @DELETE("user/current/favourites/bus-stop-finder/{id}")
    fun deleteFavouriteBusStop(@Path("id") id: Int,
                               @Query("token") token: String,
                               @Query("lang_id") langId: Int,
                               @Query("api_key") apiKey: String = API_KEY,
                               @Query("instance_id") instanceId: Int = DEFAULT_INSTANCE_ID): Deferred<ResponseBody>

    /**
     * Timetable counterpart of the delete calls above, identified the same way by id and token.
     */
    @DELETE("user/current/favourites/timetable/{id}")
    fun deleteFavouriteTimetable(@Path("id") id: Int,
                                 @Query("token") token: String,
                                 @Query("lang_id") langId: Int,
                                 @Query("api_key") apiKey: String = API_KEY,
                                 @Query("instance_id") instanceId: Int = DEFAULT_INSTANCE_ID): Deferred<ResponseBody>

    /* GET */
    @GET("lookups/locality")
    fun geocodeLocality(@Query("search") query: String,
                        @Query("lang_id") langId: Int,
                        @Query("api_key") apiKey: String = API_KEY,
                        @Query("instance_id") instanceId: Int = DEFAULT_INSTANCE_ID): ResponseBody

    /**
     * Uses the same lookups/locality path and query as geocodeLocality. It returns a Deferred that
     * the caller awaits, instead of returning the body directly.
     */
    @GET("lookups/locality")
    fun geocodeLocalityAsync(@Query("search") query: String,
                             @Query("lang_id") langId: Int,
                             @Query("api_key") apiKey: String = API_KEY,
                             @Query("instance_id") instanceId: Int = DEFAULT_INSTANCE_ID): Deferred<ResponseBody>

    /**
     * Takes the same search, lang_id and defaults as the locality lookups. The body is returned
     * raw, so parsing is left to the caller.
     */
    @GET("lookups/locality/naptan")
    fun geocodeAddressNaptanSearch(@Query("search") query: String,
                                   @Query("lang_id") langId: Int,
                                   @Query("api_key") apiKey: String = API_KEY,
                                   @Query("instance_id") instanceId: Int = DEFAULT_INSTANCE_ID): Deferred<ResponseBody>

    /**
     * search is non-null, so it is always sent, even as an empty value. No token is needed, so
     * this works without a session.
     */
    @GET("lookups/operator")
    fun searchByOperator(@Query("search") search: String,
                         @Query("lang_id") langId: Int,
                         @Query("api_key") apiKey: String = API_KEY,
                         @Query("instance_id") instanceId: Int = DEFAULT_INSTANCE_ID): Deferred<ResponseBody>

    /**
     * No user id is passed, so the token alone decides whose profile comes back.
     */
    @GET("user/current")
    fun getUser(@Query("token") token: String,
                @Query("lang_id") langId: Int,
                @Query("api_key") apiKey: String = API_KEY,
                @Query("instance_id") instanceId: Int = DEFAULT_INSTANCE_ID): Deferred<ResponseBody>

    /**
     * Read side of patchUserPreferences, selected by the same token.
     */
    @GET("user/current/preferences")
    fun getUserPreferences(@Query("token") token: String,
                @Query("lang_id") langId: Int,
                @Query("api_key") apiKey: String = API_KEY,
                @Query("instance_id") instanceId: Int = DEFAULT_INSTANCE_ID): Deferred<ResponseBody>

    /**
     * This and the option lookups that follow take only the three shared query parameters, so none
     * of them needs a token.
     */
    @GET("lookups/max-changes-options")
    fun getMaxChangeOptions(@Query("lang_id") langId: Int,
                            @Query("api_key") apiKey: String = API_KEY,
                            @Query("instance_id") instanceId: Int = DEFAULT_INSTANCE_ID): Deferred<ResponseBody>

    /**
     * Another token-free lookup whose body comes back unparsed.
     */
    @GET("lookups/time-modes-options")
    fun getTimeModes(@Query("lang_id") langId: Int,
                     @Query("api_key") apiKey: String = API_KEY,
                     @Query("instance_id") instanceId: Int = DEFAULT_INSTANCE_ID): Deferred<ResponseBody>

    /**
     * Same request shape as the other option lookups; only the path differs.
     */
    @GET("lookups/transport-options")
    fun getTransportModes(@Query("lang_id") langId: Int,
                          @Query("api_key") apiKey: String = API_KEY,
                          @Query("instance_id") instanceId: Int = DEFAULT_INSTANCE_ID): Deferred<ResponseBody>

    /**
     * Same shape again. Only lang_id varies per call unless a caller overrides the defaults.
     */
    @GET("lookups/walk-speed-options")
    fun getWalkSpeedOptions(@Query("lang_id") langId: Int,
                            @Query("api_key") apiKey: String = API_KEY,
                            @Query("instance_id") instanceId: Int = DEFAULT_INSTANCE_ID): Deferred<ResponseBody>

    /**
     * Lists saved stops for the user the token selects. It is the read counterpart of
     * createFavouriteBusStop.
     */
    @GET("user/current/favourites/bus-stop-finder")
    fun getFavouriteBusStops(@Query("token") token: String,
                             @Query("lang_id") langId: Int,
                             @Query("api_key") apiKey: String = API_KEY,
                             @Query("instance_id") instanceId: Int = DEFAULT_INSTANCE_ID): Deferred<ResponseBody>

    /**
     * Read counterpart of createFavouriteJourney, with the same token rule.
     */
    @GET("user/current/favourites/journey-planner")
    fun getFavouriteJourneys(@Query("token") token: String,
                             @Query("lang_id") langId: Int,
                             @Query("api_key") apiKey: String = API_KEY,
                             @Query("instance_id") instanceId: Int = DEFAULT_INSTANCE_ID): Deferred<ResponseBody>

    /**
     * Read counterpart of createFavouriteTimetable, with the same token rule.
     */
    @GET("user/current/favourites/timetable")
    fun getFavouriteTimetables(@Query("token") token: String,
                              @Query("lang_id") langId: Int,
                              @Query("api_key") apiKey: String = API_KEY,
                              @Query("instance_id") instanceId: Int = DEFAULT_INSTANCE_ID): Deferred<ResponseBody>

    /**
     * Unlike every other method, this one declares no parameters, so no lang_id, api_key or
     * instance_id query is added to the request.
     */
    @GET(".") // Resolves to the client's base URL itself
    fun fetchBannerApi(): Deferred<ResponseBody>

    /**
     * Requires a lang_id even though it lists languages, so a caller must already hold some id to
     * send.
     */
    @GET("lookups/language")
    fun getLanguages(@Query("lang_id") langId: Int,
                            @Query("api_key") apiKey: String = API_KEY,
                            @Query("instance_id") instanceId: Int = DEFAULT_INSTANCE_ID): Deferred<ResponseBody>

    /**
     * First of three newsletter option lookups that share one request shape. None of them needs a
     * token.
     */
    @GET("lookups/newsletter-gender-options")
    fun getGender(@Query("lang_id") langId: Int,
                  @Query("api_key") apiKey: String = API_KEY,
                  @Query("instance_id") instanceId: Int = DEFAULT_INSTANCE_ID): Deferred<ResponseBody>

    /**
     * Built exactly like getGender; only the path differs.
     */
    @GET("lookups/newsletter-age-options")
    fun getAgeRanges(@Query("lang_id") langId: Int,
                                 @Query("api_key") apiKey: String = API_KEY,
                                 @Query("instance_id") instanceId: Int = DEFAULT_INSTANCE_ID): Deferred<ResponseBody>

    /**
     * Last of the newsletter option lookups, built the same way.
     */
    @GET("lookups/newsletter-region-options")
    fun getRegions(@Query("lang_id") langId: Int,
                  @Query("api_key") apiKey: String = API_KEY,
                  @Query("instance_id") instanceId: Int = DEFAULT_INSTANCE_ID): Deferred<ResponseBody>

    /**
     * Holds the values used by the parameter defaults. Kotlin fills them in at the call site when
     * apiKey or instanceId is omitted, so Retrofit always receives concrete values.
     */
    companion object {
        // Private, so callers cannot read it, but they still get it through every apiKey default.
        // Passing an explicit apiKey replaces it for that one call only.
        private const val API_KEY = "YOUR_API_KEY"
        // Sent as instance_id on every call that omits instanceId. A caller may pass a different
        // Int on any single call.
        private const val DEFAULT_INSTANCE_ID = 2
    }
}
