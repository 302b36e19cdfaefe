/*
 * Wraps the service's image endpoints in suspend functions that return a Result instead of
 * throwing. generate posts a JSON body. enhance, backgroundRemove, objectRemove and outpaint send
 * a multipart form with a JSON "params" part followed by one or two binary image parts. All decode
 * the reply as ImageApiResponse, and status re-fetches a task by id until it reaches a final
 * state. The class holds only the injected HttpClient, so calls need no particular order.
 */
package ai.selmevio.client.api

import ai.selmevio.client.data.ImageApiResponse
import ai.selmevio.client.data.ImageBackgroundRemoveEngine
import ai.selmevio.client.data.ImageBackgroundRemoveParams
import ai.selmevio.client.data.ImageEnhanceEngine
import ai.selmevio.client.data.ImageEnhanceParams
import ai.selmevio.client.data.ImageGenerateParams
import ai.selmevio.client.data.ImageGenerationEngine
import ai.selmevio.client.data.ImageObjectRemoveEngine
import ai.selmevio.client.data.ImageObjectRemoveParams
import ai.selmevio.client.data.ImageOutpaintEngine
import ai.selmevio.client.data.ImageOutpaintParams
import ai.selmevio.client.data.TaskState

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

import java.util.concurrent.TimeoutException

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Each method runs inside runCatching, so a thrown network or decoding error comes back as
 * Result.failure.
 */
class ImageApi(private val client: HttpClient) {

    // Requests the task status until it is completed or failed, or until pollTimeout ms have passed.
    suspend fun status(
        id: String,
        poll: Boolean,
        pollTimeout: Int
    ): Result<ImageApiResponse> {
        // runCatching is inline, so the returns below leave status directly; only exceptions
        // thrown by the request or the decoding pass through runCatching.
        return runCatching {
            val startTime = System.currentTimeMillis()

            // The deadline is checked only before each request. A pollTimeout of zero or less
            // sends nothing and goes straight to the timeout failure. With 5000 ms, a request
            // started at 4990 ms still runs to completion, however long it takes.
            while (System.currentTimeMillis() - startTime < pollTimeout) {
                // poll is sent as the literal query value true or false.
                val response = client.get("/image/status/$id?poll=$poll") {
                    contentType(ContentType.Application.Json)
                }.body<ImageApiResponse>()

                // FAILED counts as final and is returned as a success, so callers must read state
                // to tell the two apart. Any other state starts the next request at once.
                if (response.state in listOf(TaskState.COMPLETED, TaskState.FAILED)) {
                    return Result.success(response)
                }
            }

            // Reached only when the deadline passes before a final state is seen.
            return Result.failure(
                TimeoutException("Polling timeout")
            )
        }
    }

    suspend fun generate(
        prompt: String,
        negativePrompt: String?,
        width: Int?,
        height: Int?,
        seed: Int?,
        engine: ImageGenerationEngine
    ): Result<ImageApiResponse> {
        return runCatching {
            client.post("/image/generate") {
                contentType(ContentType.Application.Json)
                // The params object is handed to the client as is, so its JSON encoding depends on
                // how the client is configured.
                setBody(
                    ImageGenerateParams(
                        engine = engine,
                        prompt = prompt,
                        negativePrompt = negativePrompt,
                        width = width,
                        height = height,
                        seed = seed
                    )
                )
            }.body<ImageApiResponse>()
        }
    }

    suspend fun enhance(
        image: ByteArray,
        upscaleFactor: Float?,
        engine: ImageEnhanceEngine
    ): Result<ImageApiResponse> = runCatching {
        // The params part is encoded here with the default Json instance, apart from any
        // serializer set on the client.
        val formData = formData {
            append(
                key = "params",
                value = Json.encodeToString(
                    ImageEnhanceParams(
                        engine = engine,
                        upscaleFactor = upscaleFactor,
                    )
                ),
                headers = partHeaders("params")
            )
            // The image part follows params under the field name image.
            addImagePart("image", image)
        }

        client.submitFormWithBinaryData(
            url = "/image/enhance",
            formData = formData
        ).body<ImageApiResponse>()
    }

    suspend fun backgroundRemove(
        image: ByteArray,
        engine: ImageBackgroundRemoveEngine
    ): Result<ImageApiResponse> = runCatching {
        val formData = formData {
            append(
                key = "params",
                value = Json.encodeToString(
                    ImageBackgroundRemoveParams(
                        engine = engine
                    )
                ),
                headers = partHeaders("params")
            )
            // As in enhance, the only other part is the JSON params naming the engine.
            addImagePart("image", image)
        }

        client.submitFormWithBinaryData(
            url = "/image/background_remove",
            formData = formData
        ).body<ImageApiResponse>()
    }

    suspend fun objectRemove(
        image: ByteArray,
        mask: ByteArray,
        engine: ImageObjectRemoveEngine
    ): Result<ImageApiResponse> = runCatching {
        val formData = formData {
            append(
                key = "params",
                value = Json.encodeToString(
                    ImageObjectRemoveParams(
                        engine = engine
                    )
                ),
                headers = partHeaders("params")
            )
            addImagePart("image", image)
            // The mask travels as a separate part after the image, under the field name mask.
            addImagePart("mask", mask)
        }

        client.submitFormWithBinaryData(
            url = "/image/object_remove",
            formData = formData
        ).body<ImageApiResponse>()
    }

    suspend fun outpaint(
        image: ByteArray,
        enlargeTop: Int?,
        enlargeRight: Int?,
        enlargeBottom: Int?,
        enlargeLeft: Int?,
        engine: ImageOutpaintEngine
    ): Result<ImageApiResponse> = runCatching {
        // The four enlarge values go into params as given, and null ones are passed through
        // unchanged.
        val formData = formData {
            append(
                key = "params",
                value = Json.encodeToString(
                    ImageOutpaintParams(
                        engine = engine,
                        enlargeTop = enlargeTop,
                        enlargeRight = enlargeRight,
                        enlargeBottom = enlargeBottom,
                        enlargeLeft = enlargeLeft
                    )
                ),
                headers = partHeaders("params")
            )
            addImagePart("image", image)
        }

        // The form is posted to the outpaint path, and the reply is decoded like every other call.
        client.submitFormWithBinaryData(
            url = "/image/outpaint",
            formData = formData
        ).body<ImageApiResponse>()
    }
}
