/*
 * Wraps a response ID into the single-entry map body that the aiFlagNSFWResponse cloud function
 * call takes.
 */
@file:JvmName("CloudFunctionServiceKt")

package unnamed

import com.ixlevia.lib.backend.api.parse.v1.data.ParseBooleanResponse

suspend fun CloudFunctionService.aiFlagNSFWResponse(responseId: String): Result<ParseBooleanResponse> =
    aiFlagNSFWResponse(
        data =
            hashMapOf(
                "responseId" to responseId,
            ),
    )
