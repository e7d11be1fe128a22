/*
 * Passes each request down the chain and returns the response rebuilt through newBuilder with
 * nothing changed.
 */
package norsanex.util.web

import android.content.Context
import okhttp3.Interceptor
import okhttp3.Response

class LostSessionInterceptor(private val context: Context) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())

        return response.newBuilder().build()
    }
}
