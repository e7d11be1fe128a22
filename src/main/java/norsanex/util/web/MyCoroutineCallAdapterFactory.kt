package norsanex.util.web

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit

/**
 * Lets Api methods return Deferred<T>. The call is enqueued at once; the Deferred completes with
 * the body on a 2xx answer and with HttpException otherwise. Cancelling the Deferred cancels the
 * call.
 */
class MyCoroutineCallAdapterFactory private constructor() : CallAdapter.Factory() {

    companion object {
        fun create(): CallAdapter.Factory = MyCoroutineCallAdapterFactory()
    }

    override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        if (getRawType(returnType) != Deferred::class.java) return null
        val responseType = getParameterUpperBound(0, returnType as ParameterizedType)

        return object : CallAdapter<Any?, Deferred<Any?>> {
            override fun responseType(): Type = responseType

            override fun adapt(call: Call<Any?>): Deferred<Any?> {
                val deferred = CompletableDeferred<Any?>()
                deferred.invokeOnCompletion { if (deferred.isCancelled) call.cancel() }
                call.enqueue(object : Callback<Any?> {
                    override fun onFailure(call: Call<Any?>, t: Throwable) {
                        deferred.completeExceptionally(t)
                    }

                    override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
                        if (response.isSuccessful) deferred.complete(response.body())
                        else deferred.completeExceptionally(HttpException(response))
                    }
                })
                return deferred
            }
        }
    }
}
