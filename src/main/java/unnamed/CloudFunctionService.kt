package unnamed

import com.ixlevia.lib.backend.api.parse.v1.data.ParseBooleanResponse

import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

/**
 * Arguments travel as a string map body; failures come back inside Result.
 */
interface CloudFunctionService {
    /**
     * Calls the aiFlagNSFWResponse cloud function.
     * @param data request body holding the response id.
     */
    @Headers("X-Parse-Application-Id: YOUR_PARSE_APPLICATION_ID")
    @POST("functions/aiFlagNSFWResponse")
    suspend fun aiFlagNSFWResponse(
        @Body data: Map<String, String>,
    ): Result<ParseBooleanResponse>
}
