/*
 * Builds and caches two Retrofit implementations of Api, one for the main service and one for
 * banners, each created on first request and reused afterwards. Both go through setupRestClient,
 * which sets up the same OkHttp timeouts, interceptors and Gson date handling, so only the base
 * URL differs. The system property pelvodex.server, when set, replaces both default hosts.
 */
package norsanex.util.web

import android.content.Context
import com.google.gson.GsonBuilder
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class RestClient private constructor() {

    companion object {

        private const val HEADER_AUTH_TOKEN = "Authorization"
        private const val SIZE_OF_CACHE = (10 * 1024 * 1024).toLong()

        private var client: Api? = null
        private var bannerApiClient: Api? = null

        private const val MOBILE_URL = "https://api.busapp.example/"
        private const val BANNER_API_URL = "https://banners.busapp.example/"

        /**
         * Only the first call's context is used; later calls return the cached instance whatever
         * ctx is passed.
         */
        fun getApi(ctx: Context): Api {
            if (client == null) {
                client = setupRestClient(ctx, System.getProperty("pelvodex.server") ?: MOBILE_URL)
            }
            return client!!
        }

        fun getBannerApi(ctx: Context): Api {
            if (bannerApiClient == null) {
                // With the property set, the banner base is its value plus "banner/". Retrofit
                // requires a base URL to end in "/", so the property value must end in "/" too.
                bannerApiClient = setupRestClient(ctx, System.getProperty("pelvodex.server")?.plus("banner/") ?: BANNER_API_URL)
            }
            return bannerApiClient!!
        }

        private fun setupRestClient(context: Context, url: String): Api {
            val loggingInterceptor = HttpLoggingInterceptor()

            loggingInterceptor.level = HttpLoggingInterceptor.Level.NONE

            val okHttpClient = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .writeTimeout(600, TimeUnit.SECONDS)
                .readTimeout(1, TimeUnit.MINUTES)
            // A network interceptor sees each request as actually sent, including redirects and
            // retries. The logging one is an application interceptor and runs once per call.
            okHttpClient.networkInterceptors().add(LostSessionInterceptor(context))
            okHttpClient.addInterceptor(loggingInterceptor)

            val gson = GsonBuilder()
                .disableHtmlEscaping()
                .setDateFormat("yyyy-MM-dd HH:mm:ss")
                .create()

            val retrofitClient = Retrofit.Builder()
                .baseUrl(url)
                .client(okHttpClient.build())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(CoroutineCallAdapterFactory())
                .build()

            return retrofitClient.create(Api::class.java)
        }
    }
}
