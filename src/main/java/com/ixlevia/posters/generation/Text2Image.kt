package com.ixlevia.posters.generation

import ai.selmevio.client.KvadAI
import ai.selmevio.client.KvadAI.getAsBytes
import ai.selmevio.client.data.ImageGenerationEngine
import ai.selmevio.client.data.TaskState
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import kotlinx.coroutines.runBlocking

/**
 * Text-to-image through the KvadAI client: sends the prompt, polls the task until it is done and
 * decodes the image it points to. Blocks the calling thread; null when any step fails.
 */
object Text2Image {
    private const val POLL_TIMEOUT_MS = 120_000

    enum class Model(val engine: ImageGenerationEngine) {
        FLUX(ImageGenerationEngine.FLUX)
    }

    enum class Format(val width: Int, val height: Int) {
        PORTRAIT(768, 1024)
    }

    @JvmStatic
    fun generate(prompt: String, model: Model, format: Format): Bitmap? = runBlocking {
        val imageApi = KvadAI.imageApi
        imageApi.generate(prompt, null, format.width, format.height, null, model.engine)
            .mapCatching { task ->
                if (task.state == TaskState.COMPLETED || task.state == TaskState.FAILED) task
                else imageApi.status(task.id, true, POLL_TIMEOUT_MS).getOrThrow()
            }
            .mapCatching { task ->
                val image = task.result ?: throw IllegalStateException("Generation failed: ${task.error}")
                val bytes = image.getAsBytes()
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }
            .onFailure { Log.w("Text2Image", "Can't generate an image", it) }
            .getOrNull()
    }
}
