/*
 * Runs a Deferred API call on a main-thread coroutine and passes its result to a success lambda or
 * any Throwable to an error lambda, which may be bundled in a NetworkCallback. getErrorMessage
 * turns a failure into a string resource for display.
 */
package norsanex.util.web

import android.content.Context
import com.pelvodex.activity.R
import java.net.UnknownHostException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import retrofit2.HttpException

class ApiHandler(context: Context) {

    companion object {
        const val DEFAULT_PAGE_SIZE = 20
    }

    var api = RestClient.getApi(context)
    var bannerApi = RestClient.getBannerApi(context)

    /**
     * Holds the lambdas for request; success is lateinit, so it must be set before request reads
     * it, or that read throws.
     */
    class NetworkCallback<T> {
        var error: ((Throwable) -> Unit)? = null
        lateinit var success: (T) -> Unit
        @JvmName("onSuccess") fun setSuccess(success: (T) -> Unit) { this.success = success }
        @JvmName("onError") fun setError(error: (Throwable) -> Unit) { this.error = error }
    }

    fun getErrorMessage(t: Throwable): Int? {
        return if (t is UnknownHostException) {
            R.string.alert_no_connection
        } else R.string.alert_server_error
    }

    fun <T> request(call: Deferred<T>, callback: NetworkCallback<T>) {
        request(call, callback.success, callback.error)
    }

    private fun <T> request(call: Deferred<T>, onSuccess: ((T) -> Unit)?, onError: ((Throwable) -> Unit)?) {
        // A new scope is made for each call and not kept, so both lambdas run on the main thread
        // and nothing here can cancel them.
        CoroutineScope(
            Dispatchers.Main
        ).launch {
            // The outer handlers also report failures thrown by the error callback itself
            try {
                // With no success lambda, the Deferred is never awaited and neither lambda runs.
                onSuccess?.let {
                    try {
                        val response = call.await()
                        onSuccess.invoke(response)
                    } catch (e: Throwable) {
                        handleError(onError, e)
                    }
                }
            } catch (e: HttpException) {
                handleError(onError, e)
            } catch (e: Throwable) {
                handleError(onError, e)
            }
        }
    }

    private fun handleError(onError: ((Throwable) -> Unit)?, t: Throwable) {
        onError?.invoke(t)
    }
}
