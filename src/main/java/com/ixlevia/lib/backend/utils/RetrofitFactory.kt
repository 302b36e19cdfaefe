/*
 * Makes a Retrofit service method declared `suspend fun x(): Result<T>` return its errors as
 * values. Retrofit asks for an adapter of Call<Result<T>>: ResultCallAdapterFactory takes it,
 * Moshi converts only T, and ResultCall turns each outcome into a successful Response holding a
 * Result. Services then proxies the service to unbox a Result that comes back without suspending.
 */
package com.ixlevia.lib.backend.utils

import com.ixlevia.lib.backend.utils.adapter.BigDecimalAdapter
import com.ixlevia.lib.backend.utils.adapter.IntEnumJsonAdapter
import com.ixlevia.lib.backend.utils.adapter.StringEnumJsonAdapter
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Proxy
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import kotlin.coroutines.Continuation
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.Timeout
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import values.IntValueSource
import values.StringValueSource

/**
 * Builds the Retrofit instances of every backend API: the client comes from the shared
 * OkHttpClient, JSON goes through Moshi, and `suspend fun x(): Result<T>` gives the body as
 * success, a non-2xx response as failure(HttpException) and a transport error as failure(it).
 */
object RetrofitFactory {
    /**
     * Moshi tries adapters in the order added, so KotlinJsonAdapterFactory only serves classes the
     * earlier adapters decline.
     */
    private val moshi: Moshi = Moshi.Builder()
        .add(BigDecimalAdapter)
        .add(JsonAdapter.Factory { type, _, _ ->
            val rawType = Types.getRawType(type)
            // Matched on the raw class; a type implementing both interfaces takes the int adapter,
            // and null passes every other type on.
            when {
                IntValueSource::class.java.isAssignableFrom(rawType) -> IntEnumJsonAdapter()
                StringValueSource::class.java.isAssignableFrom(rawType) -> StringEnumJsonAdapter()
                else -> null
            }
        })
        .add(KotlinJsonAdapterFactory())
        .build()

    /**
     * The JVM accessor of Kotlin's inline Result class that returns its stored value, the body or
     * a failure holder.
     */
    private val unbox = Result::class.java.getMethod("unbox-impl")

    /**
     * Each call builds its own OkHttpClient after configureClientBuilder has changed the builder.
     */
    fun create(baseUrl: String, configureClientBuilder: OkHttpClient.Builder.() -> Unit) = Services(
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(HttpClientBuilderFactory.createBuilder().apply(configureClientBuilder).build())
            .addCallAdapterFactory(ResultCallAdapterFactory)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
    )

    /**
     * Creates the Retrofit services. A Kotlin caller of `suspend fun x(): Result<T>` takes the
     * Result boxed when the call resumes it later, but as its underlying value (the body, or the
     * failure) when the call returns at once, which a fast failure can do: this proxy unboxes
     * such a direct return.
     */
    class Services(private val retrofit: Retrofit) {
        @Suppress("UNCHECKED_CAST")
        fun <T> create(service: Class<T>): T {
            val target = retrofit.create(service)
            return Proxy.newProxyInstance(service.classLoader, arrayOf(service)) { _, method, args ->
                val value = try {
                    method.invoke(target, *args.orEmpty())
                } catch (e: InvocationTargetException) {
                    // Callers see the exception Retrofit's implementation threw, not the
                    // reflection wrapper.
                    throw e.targetException
                }
                // A suspend method's last JVM parameter is Continuation<? super R>, whose lower
                // bound is R: for login, Continuation<? super Result<LoginResponse>> gives Result;
                // a non-suspend method gives null.
                val resultType = (method.genericParameterTypes.lastOrNull() as? ParameterizedType)
                    ?.takeIf { it.rawType == Continuation::class.java }
                    ?.let { (it.actualTypeArguments[0] as? WildcardType)?.lowerBounds?.firstOrNull() }
                    ?.let { Types.getRawType(it) }
                // A suspending call returns the COROUTINE_SUSPENDED marker, which passes through
                // untouched.
                if (resultType == Result::class.java && value is Result<*>) unbox.invoke(value) else value
            } as T
        }

        inline fun <reified T> create(): T = create(T::class.java)
    }

    /**
     * Returns null for any type but Call<Result<…>>, leaving it to Retrofit's other adapters.
     */
    private object ResultCallAdapterFactory : CallAdapter.Factory() {
        override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
            if (getRawType(returnType) != Call::class.java) return null
            val callType = getParameterUpperBound(0, returnType as ParameterizedType)
            if (getRawType(callType) != Result::class.java) return null
            // Only T reaches the converter: Moshi parses LoginResponse, not Result.
            val bodyType = getParameterUpperBound(0, callType as ParameterizedType)
            return object : CallAdapter<Any, Call<Result<Any>>> {
                override fun responseType() = bodyType
                override fun adapt(call: Call<Any>): Call<Result<Any>> = ResultCall(call)
            }
        }
    }

    private class ResultCall<T : Any>(private val delegate: Call<T>) : Call<Result<T>> {
        override fun enqueue(callback: Callback<Result<T>>) = delegate.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                // body() is null for any non-2xx response and for a 204 or 205, so a 404 and a 204
                // both become failure(HttpException).
                val body = response.body()
                val result = if (response.isSuccessful && body != null) Result.success(body)
                    else Result.failure(HttpException(response))
                // A successful Response with a non-null body lets the suspending caller resume
                // with the Result.
                callback.onResponse(this@ResultCall, Response.success(result))
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                // An I/O error or a body-conversion exception arrives as failure(t).
                callback.onResponse(this@ResultCall, Response.success(Result.failure(t)))
            }
        })

        /**
         * Blocking path: a non-2xx body is null, so it fails as in enqueue; a thrown exception
         * becomes a failure.
         */
        override fun execute(): Response<Result<T>> = Response.success(
            runCatching { delegate.execute() }.mapCatching { it.body() ?: throw HttpException(it) }
        )

        override fun clone(): Call<Result<T>> = ResultCall(delegate.clone())
        /**
         * State, cancellation, request and timeout are the delegate's; cancelling here cancels the
         * HTTP call.
         */
        override fun isExecuted() = delegate.isExecuted
        override fun cancel() = delegate.cancel()
        override fun isCanceled() = delegate.isCanceled
        override fun request(): Request = delegate.request()
        override fun timeout(): Timeout = delegate.timeout()
    }
}
