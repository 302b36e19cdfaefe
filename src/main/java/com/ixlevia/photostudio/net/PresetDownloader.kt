/*
 * Downloads named presets one at a time over HTTP and saves each as a file in a presets folder
 * under the app data directory. It reports the outcome through EventBus events and an optional
 * listener. queuePresetDownload skips names already queued and hands each new one to a
 * single-thread executor as a DownloadTask. The task turns the HTTP call into a success, failure
 * or cancel result and maps that to a success, error or canceled event. It then removes the name
 * from the queued and canceled sets, so the name can be queued again.
 */
package com.ixlevia.photostudio.net

import app.context.StudioLib
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.ixlevia.photostudio.utils.FileIOTools
import events.PresetDownloadEvent
import timber.log.Timber
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.UnknownHostException
import java.util.HashSet
import java.util.Vector
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class PresetDownloader {

    interface PresetDownloadListener {
        fun onPresetDownloaded(presetName: String)
    }

    var listener: PresetDownloadListener? = null

    /**
     * Names queued or in progress; a name leaves it only when its task finishes in
     * removeFromQueues.
     */
    private val queuedPresets: MutableList<String> = Vector()

    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * One worker thread, so queued presets download strictly in the order they were queued.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    private val canceledPresets = HashSet<String>()

    fun queuePresetDownload(name: String) {
        if (queuedPresets.contains(name)) return
        Timber.d("queue preset for download: %s", name)
        queuedPresets.add(name)
        executor.execute(DownloadTask(httpClient, name))
    }

    private inner class DownloadTask(
        private val client: OkHttpClient,
        private val presetName: String,
        private val skipNotification: Boolean = false
    ) : Runnable {

        override fun run() {
            Timber.d("::::preset download start: %s", presetName)

            try {
                val result = executeRequest(buildRequest(buildUrl(presetName)))
                // Failure rethrows its exception into the catch blocks below, so Success and error
                // reporting stay in one place.
                when (result) {
                    is PresetDownloadResult.Success -> {
                        notifyPackDownloaded()
                    }

                    is PresetDownloadResult.Failure -> {
                        throw result.exception
                    }

                    is PresetDownloadResult.Canceled -> {
                        // The thrown CancellationException is swallowed below, so a cancel posts
                        // only the canceled event and never an error event.
                        handleCancel()
                        throw CancellationException()
                    }
                }
            } catch (e: IOException) {
                handleIOException(e)
            } catch (ignored: CancellationException) {

            } catch (e: Exception) {
                handleFailure(e)
            }

            // Runs after any of the branches above that end in an Exception, leaving the name free
            // to be queued again.
            removeFromQueues()
        }

        /**
         * Any throwable from executing the call or saving the body counts as Canceled if the call
         * or preset was canceled by then, otherwise as Failure; a non-successful HTTP status
         * becomes a Failure wrapping the response.
         */
        private fun executeRequest(request: Request): PresetDownloadResult {
            val call = client.newCall(request)
            val response: Response
            try {
                response = FirebasePerfOkHttpClient.execute(call)
            } catch (e: Throwable) {
                return if (isDownloadCanceled(call))
                    PresetDownloadResult.Canceled
                else
                    PresetDownloadResult.Failure(e)
            }

            response.use {
                return try {
                    if (response.isSuccessful) {
                        saveResponseBody(response)
                        PresetDownloadResult.Success
                    } else if (isDownloadCanceled(call)) {
                        PresetDownloadResult.Canceled
                    } else {
                        PresetDownloadResult.Failure(HttpException(response))
                    }
                } catch (e: Throwable) {
                    return if (isDownloadCanceled(call))
                        PresetDownloadResult.Canceled
                    else
                        PresetDownloadResult.Failure(e)
                }
            }
        }

        private fun buildUrl(presetName: String): String =
            app.context.ContentUrls.resolve(String.format("http://cdn.example/presets/src/%s.hps", presetName))

        private fun buildRequest(url: String): Request =
            Request.Builder().url(url).build()

        /**
         * The disk-full text check comes first, so an UnknownHostException whose text mentions
         * ENOSPC still gets the disk-full code.
         */
        private fun resolveErrorCode(throwable: Throwable): Int {
            val msg = throwable.toString()
            return when {
                msg.contains("No space left") || msg.contains("ENOSPC") -> 1006
                throwable is UnknownHostException -> -100
                else -> -102
            }
        }

        /**
         * Counts as canceled if the HTTP call was canceled or the preset name is in
         * canceledPresets.
         */
        private fun isDownloadCanceled(call: Call) = call.isCanceled() || canceledPresets.contains(presetName)

        private fun postCanceledEvent() {
            EventBus.getDefault()
                .post(PresetDownloadEvent(presetName, 5, -1, null))
        }

        private fun postErrorEvent(errorCode: Int, msg: String?) {
            EventBus.getDefault()
                .post(PresetDownloadEvent(presetName, 4, errorCode, msg))
        }

        private fun postSuccessEvent() {
            EventBus.getDefault()
                .post(PresetDownloadEvent(presetName, 3, -1, null))
        }

        private fun handleCancel() {
            Timber.d("preset download canceled %s", presetName)
            postCanceledEvent()
        }

        private fun saveResponseBody(response: Response) {
            Timber.d("::::preset download finished: $presetName")
            val path = File(FileIOTools.getDataDir(StudioLib.getAppContext()), "presets")
            path.mkdirs()
            // A missing body returns without writing a file, and executeRequest still reports
            // Success.
            val body: ResponseBody = response.body ?: return
            val filename = File(path, "$presetName.hps")
            // Rejects names whose resolved file falls outside the presets folder, for example
            // "../x" resolving one level up; the IOException becomes a Failure result.
            if (!filename.canonicalPath.startsWith(path.canonicalPath + File.separator)) {
                throw IOException("Invalid preset name: $presetName")
            }
            val inputStream: InputStream = body.byteStream()
            inputStream.use {
                val outputStream: OutputStream = FileOutputStream(filename)
                // Both streams are closed by use, even if the copy throws partway.
                outputStream.use { inputStream.copyTo(outputStream) }
            }
        }

        private fun handleFailure(e: java.lang.Exception) {
            Timber.w(e, "::::preset download failed: %s", presetName)

            // queuePresetDownload never passes skipNotification, so it is false there and error
            // events are always posted.
            if (!skipNotification) {
                postErrorEvent(-1, e.message)
            }
        }

        private fun handleIOException(e: IOException) {
            Timber.w(e, "::::preset download failed: %s", presetName)

            if (!skipNotification) {
                val errorCode = resolveErrorCode(e)
                // Only an HttpException contributes its msg; every other IOException posts an
                // empty message.
                val message = (e as? HttpException)?.msg ?: ""
                postErrorEvent(errorCode, message)
            }
        }

        private fun removeFromQueues() {
            queuedPresets.remove(presetName)
            canceledPresets.remove(presetName)
        }

        private fun notifyPackDownloaded() {
            // The listener and success event run only when the packs store invokes this callback,
            // not directly after the file is saved.
            StudioLib.getPacksStore().addListener {
                listener?.onPresetDownloaded(presetName)
                if (!skipNotification) {
                    postSuccessEvent()
                }
            }
        }
    }

    private sealed class PresetDownloadResult {
        class Failure(val exception: Throwable) : PresetDownloadResult()

        object Success : PresetDownloadResult()

        object Canceled : PresetDownloadResult()
    }

    companion object
}
