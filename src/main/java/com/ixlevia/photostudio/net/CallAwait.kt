package com.ixlevia.photostudio.net

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Подписываем [CancellableContinuation] на отмену корутины:
 *  - при ошибке/успехе нет ничего
 *  - при отмене ещё раз отменяем [Call]
 */
private fun Call.registerCancelHandler(cont: CancellableContinuation<*>) =
    cont.invokeOnCancellation { runCatching { cancel() } }

/**
 * suspend-версия выполнения запроса и получения ответа.
 *
 * @receiver a preconfigured [Call] instance
 * @throws IOException — сетевые проблемы
 * @throws HttpException — статус ответа ≠2xx
 */
suspend fun Call.awaitResponse(): Response = suspendCancellableCoroutine { cont ->
    registerCancelHandler(cont)

    // The call runs asynchronously through the Firebase Performance wrapper, so the coroutine
    // resumes from OkHttp's callback thread, not the caller's.
    FirebasePerfOkHttpClient.enqueue(this, object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            // A call cancelled by the cancel handler, or a continuation no longer active, reports
            // cancellation instead of the underlying I/O error.
            if (call.isCanceled() || !cont.isActive) {
                cont.resumeWithException(CancellationException("Cancelled"))
            } else {
                cont.resumeWithException(e)
            }
        }

        override fun onResponse(call: Call, response: Response) {
            if (call.isCanceled() || !cont.isActive) {
                response.close()
                cont.resumeWithException(CancellationException("Cancelled"))
            } else {
                // Only 2xx resumes normally; any other status becomes HttpException.
                if (response.isSuccessful)
                    // The caller owns this response and must close it.
                    cont.resume(response)
                else
                    cont.resumeWithException(HttpException(response))
            }
        }
    })
}

/**
 * suspend-версия выполнения запроса.
 * Ответ выдается без разбора кода статуса, ошибки возвращаются как [Result.failure].
 *
 * @receiver a preconfigured [Call] instance
 */
suspend fun Call.awaitResult(): Result<Response> = suspendCancellableCoroutine { cont ->
    registerCancelHandler(cont)

    // Unlike awaitResponse, failures never throw here; they arrive as Result.failure.
    FirebasePerfOkHttpClient.enqueue(this, object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            if (call.isCanceled() || !cont.isActive) {
                cont.resume(Result.failure(CancellationException("Cancelled")))
            } else {
                 cont.resume(Result.failure(e))
            }
        }

        override fun onResponse(call: Call, response: Response) {
            if (call.isCanceled() || !cont.isActive) {
                response.close()
                cont.resume(Result.failure(CancellationException("Cancelled")))
            } else {
                // Every status code counts as success, including 4xx and 5xx.
                cont.resume(Result.success(response))
            }
        }
    })
}
